/*
 * Resolves playable audio links for program items and auxiliary sources by posting a copy of the
 * current player context to the server, validating the reply and building the link through
 * NativeMediaPolicy. Item links are cached per context and item identity in an insertion-ordered
 * map capped at 32 entries, guarded by a lock. After every request the context is read again, and
 * a reply that arrives after it changed is dropped with a CancellationException.
 */
package br.com.tallavo.player.nativecore

import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class NativeR2Resolver(
    private val origin: String,
    private val now: () -> Long,
    private val context: () -> JSONObject,
    private val request: (String, JSONObject) -> JSONObject,
    private val cacheGrant: (JSONObject) -> Unit,
) {
    private val lock = Any()
    private val links = LinkedHashMap<String, NativeAudioLink>()

    /**
     * With force set, the cache lookup is skipped, but the fresh link is still stored.
     */
    fun resolve(item: ProgramItem, force: Boolean = false): NativeAudioLink {
        val clone = cloneJson(context())
        val contextKey = NativeMediaPolicy.contextKey(clone)
        val linkKey = "$contextKey|${NativeMediaPolicy.identity(item, "https://player.example")}"
        // Cached links are reused only while more than five seconds of validity remain.
        if (!force) synchronized(lock) {
            // expiresAt is in seconds and now() in milliseconds: expiresAt 100 becomes 100000, so
            // the link is reused only while now() is below 95000.
            links[linkKey]?.takeIf { it.expiresAt * 1000 > now() + 5_000 }?.let { return it }
        }
        // This runs after the cache lookup, so a cached link is still returned when these fields
        // are blank.
        if (listOf("sessionId", "radioId", "deviceId").any { clone.optString(it).isBlank() }) {
            throw ProtocolFailure(409, "SESSION_CONTEXT_CHANGED")
        }
        val requestId = UUID.randomUUID().toString()
        val response = request(
            "/api/player/media-resolve",
            clone.put("requestId", requestId).put("ids", JSONArray().put(item.id)).put("includeCacheGrant", true),
        )
        if (contextKey != NativeMediaPolicy.contextKey(context())) throw CancellationException()
        // The echoed requestId must match, so a reply meant for another call is rejected.
        if (!response.optBoolean("ok") || response.optString("requestId") != requestId) {
            throw ProtocolFailure(503, "MEDIA_RESOLVE_INVALID")
        }
        val entry = response.optJSONArray("items")?.objects()?.firstOrNull { it.optString("id") == item.id }
            ?: throw ProtocolFailure(503, "MEDIA_UNAVAILABLE")
        val link = NativeMediaPolicy.catalogLink(entry, item, origin, now())
        // The grant is passed on only after catalogLink succeeds.
        response.optJSONObject("cacheGrant")?.let(cacheGrant)
        synchronized(lock) {
            // Removing before reinserting moves the key to the end, so the loop below evicts the
            // least recently stored entries first.
            links.remove(linkKey)
            links[linkKey] = link
            while (links.size > 32) links.remove(links.keys.first())
        }
        return link
    }

    fun auxiliary(source: String): NativeAudioLink {
        val clone = cloneJson(context())
        val contextKey = NativeMediaPolicy.contextKey(clone)
        // Auxiliary links are neither cached nor tagged with a requestId.
        val response = request("/api/player/aux-audio-resolve", clone.put("sources", JSONArray().put(source)))
        if (contextKey != NativeMediaPolicy.contextKey(context())) throw CancellationException()
        if (!response.optBoolean("ok")) throw ProtocolFailure(503, "AUX_AUDIO_UNAVAILABLE")
        val entry = response.optJSONArray("items")?.objects()?.firstOrNull { it.optString("src") == source }
            ?: throw ProtocolFailure(503, "AUX_AUDIO_UNAVAILABLE")
        return NativeMediaPolicy.auxiliaryLink(entry, source, origin, now())
    }
}
