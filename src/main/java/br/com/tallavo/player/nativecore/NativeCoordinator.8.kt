package br.com.tallavo.player.nativecore

import android.os.Bundle
import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray
import org.json.JSONObject

class NativeCoordinator(
    private val player: ExoPlayer,
    private val auth: NativeAuthorization,
    private val program: NativeProgram
) {
    private var catalog = JSONObject()
    private var config = JSONObject()
    private var uiPreferences = JSONObject()
    private var uiNotifications = JSONArray()
    private var uiSavedTexts = JSONArray()
    private var uiHelp = JSONObject()
    private var uiHelpResults = JSONArray()
    private var uiHelpMatchType: String? = null
    private var uiPlaylistCatalog: JSONObject? = null
    private var uiPlaylistCounts: Map<String, Int> = emptyMap()
    private val uiDiagnostics = ArrayDeque<JSONObject>()

    private var active: Slot? = null
    private var connectedEvents = false
    private var online = false
    private var playlistUnlockUntil = 0L
    private var preparing = 0
    private var uiRevision = 0L
    private var uiUnread = 0

    private fun uiCover(item: ProgramItem?): String {
        if (item == null) return ""
        // coverSrc wins over coverUrl. Without either, the cover of the first playlist matching by
        // id or by name is used, else an empty string.
        listOf("coverSrc", "coverUrl").forEach {
            val value = item.raw.optString(it)
            if (value.isNotBlank()) return value
        }
        val playlist = catalog.optJSONArray("playlists")?.objects()?.firstOrNull {
            it.optString("id") == item.playbackPlaylistId || it.optString("name") == item.playbackPlaylist
        }
        return playlist?.optString("coverSrc") ?: ""
    }

    private fun refreshUiPlaylistCounts() {
        // Counts are cached per catalog object by identity. Assigning a new catalog triggers a
        // recount, but mutating the current one in place, or changing program media, does not.
        if (uiPlaylistCatalog === catalog) return
        val names = catalog.optJSONArray("playlists")?.objects().orEmpty().associate {
            it.optString("id") to it.optString("name")
        }
        val tracksByMedia = catalog.optJSONArray("playlistTracks")?.objects().orEmpty()
            .groupBy { it.optString("mediaId") }
        val counts = mutableMapOf<String, Int>()
        for (item in program.allMedia()) {
            // A media entry without an "active" key counts as active.
            if (item.optString("type") != "music" || !item.optBoolean("active", true)) continue
            // Playlist membership falls back in order. It uses playlistNames first. Otherwise it
            // takes playlistIds, or the playlistTrack rows for this media id, mapped to names, and
            // drops ids the catalog does not name. Last it uses the single "playlist" field.
            val playlists = item.optJSONArray("playlistNames")?.strings().orEmpty().ifEmpty {
                item.optJSONArray("playlistIds")?.strings().orEmpty().ifEmpty {
                    tracksByMedia[item.optString("id")].orEmpty().map { it.optString("playlistId") }
                }.mapNotNull { names[it] }
            }.ifEmpty { listOf(item.optString("playlist")).filter { it.isNotBlank() } }
            // Deduplicating per item means a track listed twice in one playlist adds one to that
            // playlist's count.
            playlists.toSet().forEach { name -> counts[name] = (counts[name] ?: 0) + 1 }
        }
        uiPlaylistCounts = counts
        uiPlaylistCatalog = catalog
    }

    /**
     * Unlike uiSnapshot, this does not check auth.bound.
     */
    fun uiDiagnostics(): JSONObject {
        val musicCandidates = program.allMedia().filter { it.optString("type") == "music" }
            .filter { program.eligible(it, instant()) }
        val available = musicCandidates.filter { availableMedia(it) }
        return JSONObject()
            .put("schema", 2)
            .put("version", "1.1.1")
            .put("at", iso())
            .put("online", online)
            .put("sse", connectedEvents)
            .put("playing", player.isPlaying)
            .put("queueSize", player.mediaItemCount)
            .put("positionMs", player.currentPosition)
            .put("authorizationRemainingMs", auth.remainingMs())
            .put("currentMediaId", active?.item?.id.orEmpty())
            .put("queue", JSONArray(slots().take(3).map {
                JSONObject()
                    .put("mediaId", it.item.id)
                    .put("type", it.item.type)
                    .put("playbackPlaylistId", it.item.playbackPlaylistId)
                    .put("started", it.startedAt.isNotBlank())
            }))
            .put("preparingCount", preparing)
            .put("selection", JSONObject()
                .put("selectedPlaylists", JSONArray(program.selectedPlaylists.toList().take(200)))
                .put("eligibleMusicCount", musicCandidates.size)
                .put("availableMusicCount", available.size)
                .put("availableDistinctMusicCount", available.map { NativeProgram.physicalKey(it) }.toSet().size)
                .put("lastDecision", program.lastMusicDecision)
                .put("lastFreshMusicCount", program.lastMusicFreshCount))
            .put("events", JSONArray(uiDiagnostics.toList()))
    }

    fun uiSnapshot(options: Bundle = Bundle.EMPTY): JSONObject {
        // Without a bound authorization, only the flag and the revision are returned.
        if (!auth.bound) return JSONObject().put("authenticated", false).put("revision", uiRevision)
        refreshUiPlaylistCounts()
        val policy = NativeUiPolicy.snapshotConfig(config, program.zone)
        val radio = policy.getJSONObject("radio")
        val current = active?.let { slot ->
            NativeUiPolicy.safeMedia(slot.item.raw)
                .put("playbackPlaylist", slot.item.playbackPlaylist)
                .put("playbackPlaylistId", slot.item.playbackPlaylistId)
                .put("coverUrl", uiCover(slot.item))
                .put("currentTime", player.currentPosition / 1000.0)
                .put("duration", player.duration.takeIf { it > 0 }?.div(1000.0) ?: slot.item.duration)
        } ?: JSONObject()
        // Skips through the current item and shows up to three after it. A current index of 2
        // drops three slots, and a negative index is treated as -1, so nothing is dropped.
        val queue = slots().drop((player.currentMediaItemIndex + 1).coerceAtLeast(0)).take(3)
            .map {
                NativeUiPolicy.safeMedia(it.item.raw).put("playbackPlaylist", it.item.playbackPlaylist)
                    .put("coverUrl", uiCover(it.item))
            }
            .let { JSONArray(it) }
        val catalogPlaylists = if (NativeUiPolicy.feature(config, "playlists")) {
            catalog.optJSONArray("playlists")?.objects().orEmpty().map {
                JSONObject().put("id", it.optString("id"))
                    .put("name", it.optString("name"))
                    .put("category", it.optString("category", it.optString("categoryName")))
                    .put("categoryId", it.optString("categoryId"))
                    .put("coverSrc", it.optString("coverSrc"))
                    .put("coverUrl", it.optString("coverSrc"))
                    .put("selected", if (catalog.has("selectedPlaylistIds")) it.optString("id") in catalog.getJSONArray("selectedPlaylistIds").strings() else it.optString("name") in program.selectedPlaylists)
                    .put("trackCount", uiPlaylistCounts[it.optString("name")] ?: 0)
                    .put("featured", it.optBoolean("featured") || it.optString("categoryId") == "cat-destaques")
                    .put("order", it.optInt("order", it.optInt("position")))
                    .put("seasonal", it.optBoolean("seasonal"))
            }
        } else emptyList()
        // The virtual "Favoritas" entry is prepended only when both playlists and favorites are
        // allowed, so it is always first.
        val playlists = if (uiAllowed("playlists") && uiAllowed("favorites")) {
            listOf(
                JSONObject().put("id", "Favoritas").put("name", "Favoritas").put("favoritePlaylist", true)
                    .put("selected", program.selectedPlaylists.contains("Favoritas"))
                    .put("trackCount", program.favorites.size)
                    .put("coverUrl", catalog.optJSONObject("virtualFavorites")?.optString("coverSrc") ?: "")
            ) + catalogPlaylists
        } else catalogPlaylists
        val help = if (NativeUiPolicy.feature(config, "support")) NativeUiPolicy.helpSnapshot(uiHelp).put("results", uiHelpResults).put("matchType", uiHelpMatchType) else JSONObject()
        val historyValue = if (NativeUiPolicy.feature(config, "history")) {
            // Only the last 500 history entries are kept, and only the listed keys are copied from
            // each.
            JSONArray(uiPreferences.optJSONArray("history")?.objects().orEmpty().takeLast(500).map {
                JSONObject().apply { listOf("eventId", "mediaId", "title", "artist", "type", "status", "playedAt", "playbackPlaylist").forEach { key -> if (it.has(key)) put(key, it.get(key)) } }
            })
        } else JSONArray()
        // Page size is clamped to 1..40. A request for 100 becomes 40, and 0 becomes 1.
        val limit = options.getInt("pageSize", 40).coerceIn(1, 40)
        // The query and each playlist's "name category" text both go through NativeProgram.key
        // before the substring test. A blank query keeps every playlist.
        val playlistQuery = NativeProgram.key(options.getString("playlistQuery").orEmpty())
        val filteredPlaylists = playlists.filter {
            playlistQuery.isBlank() || NativeProgram.key(it.optString("name") + " " + it.optString("category")).contains(playlistQuery)
        }
        val playlistPage = NativeUiPolicy.page(filteredPlaylists, options.getInt("playlistsOffset", 0), limit)
        val historyPage = NativeUiPolicy.historyPage(historyValue.objects(), program.zone, options.getString("historyFrom").orEmpty(), options.getString("historyTo").orEmpty(), options.getString("historyType") ?: "all", options.getInt("historyOffset", 0), limit)
        val notificationsPage = NativeUiPolicy.page(if (uiAllowed("notifications")) uiNotifications.objects() else emptyList(), options.getInt("notificationsOffset", 0), limit)
        val savedTextsPage = NativeUiPolicy.page(if (uiAllowed("virtualAnnouncer")) uiSavedTexts.objects() else emptyList(), options.getInt("savedTextsOffset", 0), limit)
        val snapshot = JSONObject().put("authenticated", true).put("revision", uiRevision)
            .put("radio", radio).put("programmingTimeZone", program.zone)
            .put("pages", JSONObject()
                .put("playlists", NativeUiPolicy.pageInfo(playlistPage))
                .put("history", NativeUiPolicy.pageInfo(historyPage))
                .put("notifications", NativeUiPolicy.pageInfo(notificationsPage))
                .put("savedTexts", NativeUiPolicy.pageInfo(savedTextsPage)))
            .put("features", policy.getJSONObject("player").getJSONObject("features"))
            .put("configVisibility", policy.getJSONObject("player").getJSONObject("configVisibility"))
            .put("featuredPlaylists", JSONArray(playlists.filter { it.optBoolean("favoritePlaylist") || it.optBoolean("featured") }))
            .put("current", current).put("queue", queue)
            .put("history", historyPage.getJSONArray("items"))
            .put("playlists", playlistPage.getJSONArray("items"))
            .put("selectedPlaylistCount", program.selectedPlaylists.size)
            .put("favoriteCount", if (uiAllowed("favorites")) program.favorites.size else 0)
            .put("notifications", notificationsPage.getJSONArray("items")).put("unread", if (NativeUiPolicy.feature(config, "notifications")) uiUnread else 0)
            .put("savedTexts", savedTextsPage.getJSONArray("items")).put("config", policy)
            .put("ttsPolicy", (config.optJSONObject("player")?.optJSONObject("ttsPolicy") ?: JSONObject()))
            .put("help", help)
        // The unlock deadline is compared with elapsedRealtime, so playlistUnlockUntil must be
        // kept in that monotonic clock base.
        snapshot.put("permissions", JSONObject().put("playlistUnlocked", NativeUiPolicy.canSelect(config, SystemClock.elapsedRealtime(), playlistUnlockUntil)).put("playlistPinRequired", (config.optJSONObject("player")?.optBoolean("playlistPinRequired") ?: false) || playlistLocked()).put("settingsPinRequired", config.optJSONObject("player")?.optBoolean("playlistPinRequired") ?: false).put("playlistLockRequired", playlistLocked()))
        // Halve the page size until the snapshot fits the transport budget.
        if (!NativeUiPolicy.snapshotFits(snapshot) && limit > 1) return uiSnapshot(Bundle(options).apply { putInt("pageSize", (limit / 2).coerceAtLeast(1)) })
        // Each retry rebuilds the whole snapshot with a halved page size, for example 40, 20, 10,
        // 5, 2, 1. If it still does not fit at one item per page, this throws
        // IllegalArgumentException instead of returning.
        require(NativeUiPolicy.snapshotFits(snapshot)) { "UI snapshot exceeds safe transport budget" }
        return snapshot
    }

}
