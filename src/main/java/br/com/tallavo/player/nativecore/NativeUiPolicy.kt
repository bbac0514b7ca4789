/*
 * Shapes the JSON the player UI receives. It pages row lists with bounded offsets, trims
 * configuration, media and help data to fixed key sets, and answers gating questions from the
 * player config. feature is the shared gate that section, canSelect and snapshotConfig build on,
 * and it treats a missing flag as enabled except classWarnings. historyPage reuses page on a
 * newest-first ordering. The object has no mutable state.
 */
package br.com.tallavo.player.nativecore

import java.net.URI
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

internal object NativeUiPolicy {
    const val MAX_SNAPSHOT_CHARS = 200_000
    const val PAGE_SIZE = 40

    fun snapshotFits(value: JSONObject) = value.toString().length <= MAX_SNAPSHOT_CHARS

    fun page(rows: List<JSONObject>, offset: Int = 0, requestedLimit: Int = PAGE_SIZE): JSONObject {
        // The limit is clamped to 1..40 and the offset to the start of the last page: with 95 rows
        // and limit 40 the maximum start is (94/40)*40 = 80, so offset 200 returns rows 80 to 94
        // with hasMore false. Empty input gives offset 0 and no items.
        val limit = requestedLimit.coerceIn(1, PAGE_SIZE)
        val start = offset.coerceIn(0, if (rows.isEmpty()) 0 else ((rows.size - 1) / limit) * limit)
        val items = rows.drop(start).take(limit)
        return JSONObject().put("items", JSONArray(items)).put("offset", start)
            .put("total", rows.size).put("limit", limit).put("hasMore", start + items.size < rows.size)
    }

    fun pageInfo(page: JSONObject) = JSONObject()
        .put("offset", page.optInt("offset"))
        .put("total", page.optInt("total"))
        .put("limit", page.optInt("limit"))
        .put("hasMore", page.optBoolean("hasMore"))

    fun historyPage(rows: List<JSONObject>, zone: String, from: String, to: String, type: String, offset: Int, limit: Int): JSONObject {
        val zoneId = runCatching { ZoneId.of(zone) }.getOrDefault(ZoneId.of("America/Sao_Paulo"))
        val filtered = rows.filter { row ->
            val day = runCatching { Instant.parse(row.optString("playedAt")).atZone(zoneId).toLocalDate().toString() }
                .getOrDefault("")
            (type.isBlank() || type == "all" || row.optString("type") == type) &&
                (from.isBlank() || day >= from) && (to.isBlank() || day <= to)
        }
        // history appends new entries at the end, so paging the reversed list makes offset 0 the
        // latest rows; the page's items are then flipped back to oldest-first order.
        val page = page(filtered.reversed(), offset, limit)
        return page.put("items", JSONArray(objects(page.getJSONArray("items")).reversed()))
    }

    /**
     * Copies only the listed keys present on obj; a null obj gives an empty object.
     */
    private fun pick(obj: JSONObject?, keys: List<String>) = JSONObject().also { out ->
        if (obj == null) return@also
        keys.forEach { if (obj.has(it)) out.put(it, obj.get(it)) }
    }

    fun snapshotConfig(config: JSONObject, zone: String): JSONObject {
        val radio = pick(
            config.optJSONObject("radio"),
            listOf("id", "displayName", "groupName", "unitName", "timeZone")
        )
        val player = config.optJSONObject("player")
        val slimPlayer = pick(
            player,
            listOf("defaultVolumePercent", "cachePolicy", "partialMusicSeconds", "partialMusicSchedule", "playlistPinRequired", "playlistLock", "ttsPolicy")
        )
        val features = JSONObject()
        // Each listed feature key is written as an explicit boolean, defaults included.
        listOf(
            "search", "favorites", "playlists", "playlistSelection", "instantCalls", "virtualAnnouncer",
            "parkingCalls", "classWarnings", "history", "support", "notifications", "prevNext", "volume"
        ).forEach { features.put(it, feature(config, it)) }
        val visibility = JSONObject()
        listOf("playlistSecurity", "partialMusic", "restriction").forEach {
            visibility.put(it, visible(config, it))
        }
        slimPlayer.put("features", features).put("configVisibility", visibility)
        return JSONObject()
            .put("radio", radio)
            .put("player", slimPlayer)
            .put("programmingTimeZone", zone)
            .also { result ->
                listOf("operationRules", "sequence", "suspendAutomaticShutdown").forEach {
                    if (config.has(it)) result.put(it, config.get(it))
                }
            }
    }

    /**
     * A flag missing at any level counts as enabled, except classWarnings, which defaults to
     * false.
     */
    fun feature(config: JSONObject, key: String) =
        config.optJSONObject("player")?.optJSONObject("features")?.optBoolean(key, key != "classWarnings") ?: (key != "classWarnings")

    fun visible(config: JSONObject, key: String) =
        config.optJSONObject("player")?.optJSONObject("configVisibility")?.optBoolean(key, true) ?: true

    fun section(config: JSONObject, key: String) = when (key) {
        "home", "config" -> true
        "playlists" -> feature(config, "playlists")
        "search" -> feature(config, "search")
        "calls" -> listOf("instantCalls", "parkingCalls", "virtualAnnouncer", "classWarnings").any { feature(config, it) }
        "history" -> feature(config, "history")
        "notifications" -> feature(config, "notifications")
        "help", "studio" -> feature(config, "support")
        else -> false
    }

    fun canSelect(config: JSONObject, now: Long, unlockedUntil: Long): Boolean {
        if (!feature(config, "playlists") || !feature(config, "playlistSelection")) return false
        val player = config.optJSONObject("player") ?: return true
        // Selection is locked by a required PIN or by a playlistLock marked locked or enabled;
        // while locked it is still allowed when now is before unlockedUntil, so now 1000 with
        // unlockedUntil 1500 gives true.
        val locked = player.optBoolean("playlistPinRequired") ||
            player.optJSONObject("playlistLock")?.let { it.optBoolean("locked") || it.optBoolean("enabled") } == true
        return !locked || now < unlockedUntil
    }

    fun history(rows: JSONArray, entry: JSONObject, max: Int = 500): JSONArray {
        val event = entry.optString("eventId")
        // Drops any earlier row with the same eventId, appends entry and keeps the last max rows;
        // an entry without eventId matches every other row that lacks one.
        return JSONArray(objects(rows).filterNot { it.optString("eventId") == event }
            .plus(cloneJson(entry)).takeLast(max))
    }

    fun safeMedia(m: JSONObject) = JSONObject().also { out ->
        listOf("id", "title", "artist", "type", "duration", "playlist", "playbackPlaylist", "playbackPlaylistId", "coverUrl", "coverSrc")
            .forEach { if (m.has(it)) out.put(it, m.get(it)) }
    }

    fun helpSnapshot(base: JSONObject): JSONObject {
        val categories = base.optJSONArray("categories")?.let(::objects).orEmpty()
        // An article counts as active unless flagged inactive, and it is dropped when its category
        // is listed as inactive; an unlisted category keeps it.
        val active = base.optJSONArray("articles")?.let(::objects).orEmpty()
            .filter { it.optBoolean("active", true) }
            .filter { article -> categories.none { it.optString("id") == article.optString("categoryId") && !it.optBoolean("active", true) } }
        // At most 150 items are sent, with title reused as question and both cut to 300
        // characters, while total counts every active article.
        val items = active
            .take(150)
            .map { JSONObject().put("id", it.optString("id")).put("title", it.optString("title").take(300))
                .put("question", it.optString("title").take(300)).put("categoryId", it.optString("categoryId")) }
        return JSONObject()
            .put("revision", base.opt("revision") ?: 0)
            .put("categories", base.optJSONArray("categories") ?: JSONArray())
            .put("items", JSONArray(items))
            .put("total", active.size)
    }

    fun imageAllowed(src: String, origin: String, published: Set<String>): Boolean {
        if (src.isBlank() || !published.contains(src)) return false
        return runCatching {
            // src must appear verbatim in published. It is then resolved against origin plus a
            // slash and must be https on the same host and effective port, with a missing port
            // read as 443, and carry no user info or fragment; malformed input returns false.
            val base = URI("$origin/")
            val uri = base.resolve(src)
            uri.scheme == "https" && uri.host == base.host &&
                (if (uri.port < 0) 443 else uri.port) == (if (base.port < 0) 443 else base.port) &&
                uri.userInfo == null && uri.fragment == null
        }.getOrDefault(false)
    }
}
