/*
 * Validates media descriptors received as JSON before native playback. configured() checks that an
 * enabled playback config names MEDIA_ORIGIN, and catalogLink() and auxiliaryLink() check an
 * item's identity fields before passing its URL to signedUrl(). signedUrl() rejects links with the
 * wrong origin, unexpected query parameters, unsafe paths or an expiry outside the allowed window.
 * Failures surface as ProtocolFailure with status 503 and a code naming the failed check, while
 * identity() derives a sha256 fingerprint of a program item from its resolved path and asset
 * fields.
 */
package br.com.tallavo.player.nativecore

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

object NativeMediaPolicy {
    const val MEDIA_ORIGIN = "https://media.streaming-host.example"
    private val hash = Regex("")
    private val version = Regex("")
    private val mime = Regex("")

    /**
     * Missing fields become empty strings, so {"sessionId":"a","deviceId":"c"} gives "a||c"; field
     * order is fixed.
     */
    fun contextKey(context: JSONObject): String =
        listOf("sessionId", "radioId", "deviceId").joinToString("|") { context.optString(it) }

    fun origin(value: String): String {
        val uri = runCatching { URI(value) }.getOrNull()
            ?: throw IllegalArgumentException("Invalid media origin")
        if (
            uri.scheme != "https" ||
            uri.host == null ||
            uri.userInfo != null ||
            (uri.path?.isNotEmpty() == true && uri.path != "/") ||
            uri.fragment != null ||
            uri.query != null ||
            (uri.port != -1 && uri.port != 443)
        ) throw IllegalArgumentException("Invalid media origin")
        return "https://${uri.host.lowercase(Locale.ROOT)}"
    }

    /**
     * A missing or disabled r2Playback block yields null, but an enabled one whose origin fails to
     * parse also throws, because the failed origin() call becomes null and null never equals
     * MEDIA_ORIGIN.
     */
    fun configured(config: JSONObject): String? {
        val playback = config.optJSONObject("r2Playback") ?: return null
        if (!playback.optBoolean("enabled")) return null
        val configuredOrigin = playback.optString("mediaOrigin")
        val origin = runCatching { origin(configuredOrigin) }.getOrNull()
        if (origin != MEDIA_ORIGIN) {
            throw ProtocolFailure(503, "MEDIA_CONFIGURATION_INVALID")
        }
        return origin
    }

    /**
     * now is in milliseconds and expiresAt in ten-digit seconds; with now = 1_700_000_000_000,
     * expiresAt 1_700_003_600 passes, while 1_700_003_611 exceeds now + 3_610_000 and fails.
     */
    fun signedUrl(value: String, expectedOrigin: String, expiresAt: Long, now: Long): URI {
        // Returning Nothing lets invalid() sit on the right of the elvis operators below.
        fun invalid(): Nothing = throw ProtocolFailure(503, "MEDIA_LINK_INVALID")
        val uri = runCatching { URI(value) }.getOrNull() ?: invalid()
        // Rebuilds only scheme and authority so origin() judges the host and port alone; user info
        // or a port other than 443 makes origin null and the link fails.
        val origin = runCatching { origin(URI(uri.scheme, uri.authority, null, null, null).toString()) }.getOrNull()
        // A decoding error turns query into null, which the checks below treat as invalid; a
        // parameter with no value decodes to an empty second part.
        val query = runCatching {
            uri.rawQuery.orEmpty()
                .split(*charArrayOf())
                .map {
                    val parts = it.split(*charArrayOf(), limit = 2)
                    URLDecoder.decode(parts[0], "UTF-8") to
                        URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
                }
        }.getOrNull()
        // The link must expire in the future, but no more than about an hour ahead.
        if (
            origin != expectedOrigin ||
            uri.userInfo != null ||
            uri.fragment != null ||
            uri.scheme != "https" ||
            query == null ||
            query.size != 2 ||
            query.count { it.first == "" } != 1 ||
            query.count { it.first == "exp" } != 1 ||
            !hash.matches(query.first { it.first == "" }.second) ||
            query.first { it.first == "exp" }.second != expiresAt.toString() ||
            !Regex("[0-9]{10}").matches(expiresAt.toString()) ||
            expiresAt * 1000L <= now ||
            expiresAt * 1000L > now + 3_610_000L ||
            uri.rawPath.isNullOrEmpty() ||
            uri.rawPath.contains('\\') ||
            uri.path.contains('\\') ||
            uri.path.any { it.code < 32 || it.code == 127 } ||
            uri.rawPath.hasDotSegment() ||
            uri.path.hasDotSegment()
        ) invalid()
        return uri
    }

    private fun String.hasDotSegment(): Boolean =
        split(*charArrayOf()).any { it == "." || it == ".." }

    /**
     * The item's hash falls back from assetSha256 to sha256, and its size from assetSize to
     * fileSize; id, src, version, hash and size must all agree with the link.
     */
    fun catalogLink(
        raw: JSONObject,
        item: ProgramItem,
        expectedOrigin: String,
        now: Long
    ): NativeAudioLink {
        val assetHash = item.raw.optString("assetSha256").ifBlank { item.raw.optString("sha256") }
        // A present but non-numeric assetSize reads as -1, failing the positive-size check rather
        // than falling back to fileSize.
        val assetSize = if (item.raw.has("assetSize")) item.raw.optLong("assetSize", -1L) else item.raw.optLong("fileSize")
        val valid = raw.optString("") == item.id &&
            raw.optString("src") == item.src &&
            raw.optString("delivery") == "" &&
            raw.optString("assetVersion") == item.raw.optString("assetVersion") &&
            version.matches(raw.optString("assetVersion")) &&
            hash.matches(raw.optString("assetSha256")) &&
            hash.matches(assetHash) &&
            raw.optString("assetSha256") == assetHash &&
            raw.optLong("assetSize", -1L) > 0 &&
            assetSize > 0 &&
            raw.optLong("assetSize", -1L) == assetSize &&
            mime.matches(raw.optString("mimeType"))
        if (!valid) throw ProtocolFailure(503, "MEDIA_IDENTITY_INVALID")
        // Identity is checked first, so a mismatched item reports MEDIA_IDENTITY_INVALID even when
        // its URL would also fail.
        val uri = signedUrl(raw.optString("url"), expectedOrigin, raw.optLong("expiresAt"), now)
        return NativeAudioLink(
            uri,
            raw.optLong("expiresAt"),
            raw.optString("assetSha256"),
            raw.optLong("assetSize"),
            raw.optString("mimeType")
        )
    }

    /**
     * These links carry no size or MIME fields, so the hash comes from the 64-hex file name in the
     * signed path and the size is recorded as 0.
     */
    fun auxiliaryLink(
        raw: JSONObject,
        source: String,
        expectedOrigin: String,
        now: Long
    ): NativeAudioLink {
        if (raw.optString("src") != source) throw ProtocolFailure(503, "MEDIA_IDENTITY_INVALID")
        val uri = signedUrl(raw.optString("url"), expectedOrigin, raw.optLong("expiresAt"), now)
        // Runs after signedUrl, so an unknown source is rejected only once its URL has passed
        // validation.
        val expectedKind = when {
            source == "/media/gong.wav" -> "gong"
            Regex("/api/player/tts-cache/[a-f0-9]{40}\\.wav").matches(source) -> ""
            else -> throw ProtocolFailure(503, "MEDIA_IDENTITY_INVALID")
        }
        val pattern = Regex("/catalog/v1/${expectedKind}/([a-f0-9]{64})\\.wav")
        val match = pattern.matchEntire(uri.path) ?: throw ProtocolFailure(503, "MEDIA_IDENTITY_INVALID")
        return NativeAudioLink(uri, raw.optLong("expiresAt"), match.groupValues[1], 0, "audio/wav")
    }

    fun identity(
        item: ProgramItem,
        apiOrigin: String
    ): String {
        // A relative src such as "/media/a.mp3" resolves onto the API host; an absolute src on
        // another host, with a query, or on a different effective port fails, with an absent port
        // counted as 443.
        val parsed = runCatching { URI("$apiOrigin/").resolve(item.src) }.getOrNull()
            ?: throw ProtocolFailure(503, "MEDIA_SOURCE_INVALID")
        val api = URI(apiOrigin)
        if (
            parsed.scheme != "https" ||
            parsed.host != api.host ||
            parsed.userInfo != null ||
            parsed.fragment != null ||
            parsed.rawQuery != null ||
            (if (parsed.port < 0) 443 else parsed.port) !=
            (if (api.port < 0) 443 else api.port)
        ) throw ProtocolFailure(503, "MEDIA_SOURCE_INVALID")
        val hash = item.raw.optString("assetSha256").ifBlank { item.raw.optString("sha256") }
        // Unlike catalogLink, a missing or non-numeric assetSize becomes 0, so the hashed text is
        // path|version|hash|size, e.g. "/media/a.mp3|v1|<hash>|0".
        val size = if (item.raw.has("assetSize")) item.raw.optLong("assetSize", 0) else item.raw.optLong("fileSize")
        return sha256(
            "${parsed.path}|${item.raw.optString("assetVersion")}|$hash|$size"
                .toByteArray(StandardCharsets.UTF_8)
        )
    }

    /**
     * Only the User-Agent suffix varies with version; Accept admits any audio type plus
     * octet-stream.
     */
    fun publicHeaders(version: String): Map<String, String> = mapOf(
        "Accept" to "audio/*,application/octet-stream",
        "User-Agent" to "Player-Native-Media/$version"
    )
}
