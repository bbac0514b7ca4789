/*
 * Decides which catalog item a player should start next, using a JSON config and catalog. `apply`
 * stores both and reconciles the selected playlist names and favorites. After that,
 * `nextForConnection` (or `next`) walks the catalog's "sequence" of media types in a cycle,
 * filters media through the eligibility rules, and picks an item; music goes through
 * `chooseMusic`. `chooseMusic` drains priority requests, avoids files that are reserved or
 * recently played by their physical key, and alternates playlists. Each started item must be
 * passed to `noteStarted`, because the recent histories it fills steer later picks. Small JSON and
 * SHA-256 helpers follow the class.
 */
package br.com.tallavo.player.nativecore

import java.net.URI
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every random pick uses `random`, so a seeded instance makes selections reproducible.
 */
class NativeProgram(private val random: Random = Random.Default) {
  var config = JSONObject()
    private set
  var catalog = JSONObject()
    private set
  /**
   * Holds playlist names, not ids, plus the special name "Favoritas".
   */
  var selectedPlaylists = mutableSetOf<String>()
  val favorites = mutableSetOf<String>()
  /**
   * Consumed by `chooseMusic`: ids missing from the pool are dropped, while ids present but
   * reserved are moved to the back.
   */
  val priorityIds = ArrayDeque<String>()

  /**
   * This and the following `lastMusic*` fields are written only by `chooseMusic` and describe its
   * most recent call.
   */
  var lastMusicDecision: String = "none"
    private set
  var lastMusicCandidateCount: Int = 0
    private set
  var lastMusicDistinctCount: Int = 0
    private set
  var lastMusicFreshCount: Int = 0
    private set
  var lastMusicReservedCount: Int = 0
    private set
  /**
   * Trimmed to 30 entries by `noteStarted`; non-music picks avoid its last five ids.
   */
  val recent = ArrayDeque<ProgramItem>()
  /**
   * Trimmed to 8 music entries; it is both the freshness filter and the repetition ranking in
   * `chooseMusic`.
   */
  private val recentMusic = ArrayDeque<ProgramItem>()
  /**
   * Index into "sequence", kept modulo its length by `nextForConnection`.
   */
  var sequenceIndex = 0

  /**
   * Starts at -1 so a first catalog with revision 0 counts as newer.
   */
  private var selectionRevision = -1L
  /**
   * Memo key and value for `availablePlaylistIds`; `apply` blanks the key so a new catalog forces
   * recomputation.
   */
  private var availabilityKey = ""
  private var availabilityValue: List<String> = emptyList()

  /**
   * Precedence is catalog "programmingTimeZone", then config "programmingTimeZone", then radio
   * "timeZone", then radio "timezone". The value may be null when there is no radio object.
   */
  val zone: String get() =
    catalog.optString("programmingTimeZone").ifBlank {
      config.optString("programmingTimeZone").ifBlank {
        config.optJSONObject("radio")?.let { it.optString("timeZone").ifBlank { it.optString("timezone") } }
      }
    }.let(NativeSchedule::zone)

  /**
   * True selects the id-based mode; otherwise playlists are selected by name.
   */
  private fun modernSelection() = catalog.has("selectedPlaylistIds") || catalog.has("playlistIds")
  private fun definitions() = catalog.optJSONArray("playlists")?.objects().orEmpty()
  /**
   * A missing "allowedPlaylistIds" allows every playlist, while an empty array allows none.
   */
  private fun allowedPlaylist(id: String): Boolean { val allowedIds = config.optJSONObject("player")?.optJSONArray("allowedPlaylistIds") ?: return true; return allowedIds.strings().contains(id) }
  /**
   * A missing player, features object or key counts as enabled.
   */
  fun feature(name: String): Boolean = config.optJSONObject("player")?.optJSONObject("features")?.optBoolean(name, true) ?: true

  /**
   * `config` must be assigned before the names are built, because `allowedPlaylist` reads it.
   */
  fun apply(config: JSONObject, catalog: JSONObject) {
    this.config = config; this.catalog = catalog; availabilityKey = ""
    val names = definitions().filter { allowedPlaylist(it.optString("id")) }.map { it.optString("name") }
    val revision = catalog.optLong("playlistSelectionRevision", 0L)
    val active = catalog.optJSONArray("activePlaylists")?.strings()?.filter { it in names }.orEmpty()
    if (modernSelection()) {
      // Id mode keeps only allowed names, plus "Favoritas" when the favorites feature is on.
      selectedPlaylists = NativeServerPreferences.selectedNames(catalog).filter { it in names || (it == "Favoritas" && feature("favorites")) }.toMutableSet()
    } else if (revision > selectionRevision || selectedPlaylists.isEmpty()) {
      selectedPlaylists = active.toMutableSet()
    } else selectedPlaylists.retainAll(names.toSet() + setOf("Favoritas"))
    selectionRevision = revision
    // If pruning emptied the selection, it falls back to the active list.
    if (!modernSelection() && selectedPlaylists.isEmpty()) selectedPlaylists.addAll(active)
    // Drops favorites whose id is no longer a music item; a catalog without "media" clears them
    // all.
    favorites.retainAll(catalog.optJSONArray("media")?.objects().orEmpty().filter { it.optString("type") == "music" }.map { it.optString("id") }.toSet())
  }

  fun allMedia() = catalog.optJSONArray("media")?.objects().orEmpty()
  /**
   * Uses the first non-empty source among explicit ids, "playlistTracks" rows, and names matched
   * to definitions. If that source's ids are all disallowed, the result is empty and later sources
   * are not tried.
   */
  fun playlistIds(m: JSONObject): List<String> {
    val explicit = m.optJSONArray("playlistIds")?.strings().orEmpty()
    if (explicit.isNotEmpty()) return explicit.filter(::allowedPlaylist).distinct()
    val fromTracks = catalog.optJSONArray("playlistTracks")?.objects().orEmpty().filter { it.optString("mediaId") == m.optString("id") }.map { it.optString("playlistId") }
    if (fromTracks.isNotEmpty()) return fromTracks.filter(::allowedPlaylist).distinct()
    val names = (m.optJSONArray("playlistNames")?.strings().orEmpty() + m.optString("playlist")).toSet()
    return definitions().filter { it.optString("name") in names && allowedPlaylist(it.optString("id")) }.map { it.optString("id") }
  }
  /**
   * An existing "playlistIds" array, even an empty one, is used instead of "playlistTracks". Ids
   * without a definition are dropped, and the single "playlist" field is the last resort.
   */
  fun playlistNames(m: JSONObject): List<String> {
    m.optJSONArray("playlistNames")?.strings()?.takeIf { it.isNotEmpty() }?.let { return it.distinct() }
    val ids = m.optJSONArray("playlistIds")?.strings() ?: catalog.optJSONArray("playlistTracks")?.objects().orEmpty().filter { it.optString("mediaId") == m.optString("id") }.map { it.optString("playlistId") }
    val defs = catalog.optJSONArray("playlists")?.objects().orEmpty()
    return ids.mapNotNull { id -> defs.firstOrNull { it.optString("id") == id }?.optString("name") }.ifEmpty { listOf(m.optString("playlist")).filter { it.isNotBlank() } }.distinct()
  }

  private fun usableMusic(m: JSONObject, now: Instant) = m.optString("type") == "music" && m.optBoolean("active", true) && m.optString("src").isNotBlank() && mediaWindow(m, now)
  /**
   * Media with no date fields and no "validHours" are always in window. Otherwise a rule object is
   * built, with validHours start/end mapped to timeStart/timeEnd, and the item's own zone
   * overrides the program zone.
   */
  private fun mediaWindow(m: JSONObject, now: Instant): Boolean {
    val validHours = m.optJSONObject("validHours")
    if (!m.has("dateStart") && !m.has("dateEnd") && validHours == null) return true
    return NativeSchedule.eligible(JSONObject().put("dateStart", m.optString("dateStart")).put("dateEnd", m.optString("dateEnd")).also { if (validHours != null) it.put("timeStart", validHours.optString("start")).put("timeEnd", validHours.optString("end")) }, now, m.optString("programmingTimeZone").ifBlank { zone })
  }

  /**
   * Category names go through `key`, so "Sazonais" and "sazonais" both match.
   */
  private fun seasonal(p: JSONObject) = p.optBoolean("seasonal") || p.optString("categoryId") == "cat-sazonais" || key(p.optString("category")) == "sazonais" || (catalog.optJSONArray("categories")?.objects().orEmpty().any { it.optString("id") == p.optString("categoryId") && key(it.optString("name")) == "sazonais" })
  /**
   * The key has minute granularity, so calls at 12:00:10 and 12:00:50 share a result unless the
   * selection or favorites changed.
   */
  fun availablePlaylistIds(now: Instant, offline: Boolean = false): List<String> {
    val nextKey = "${now.epochSecond / 60}|$offline|${selectedPlaylists.hashCode()}|${favorites.hashCode()}"
    if (nextKey == availabilityKey) return availabilityValue
    val value = computeAvailablePlaylistIds(now, offline)
    availabilityKey = nextKey
    availabilityValue = value
    return value
  }

  private fun computeAvailablePlaylistIds(now: Instant, offline: Boolean, available: (JSONObject) -> Boolean = { true }): List<String> {
    // Name mode ignores `offline`, schedules and media usability.
    if (!modernSelection()) return definitions().filter { it.optString("name") in selectedPlaylists && allowedPlaylist(it.optString("id")) }.map { it.optString("id") }
    // The safety playlist counts only when set, not flagged unavailable, and allowed.
    val safety = catalog.optString("safetyPlaylistId").takeIf { it.isNotBlank() && catalog.optBoolean("safetyPlaylistAvailable", true) && allowedPlaylist(it) }
    if (offline) return listOfNotNull(safety)
    val selected = (catalog.optJSONArray("selectedPlaylistIds") ?: catalog.optJSONArray("playlistIds"))?.strings().orEmpty()
    val schedules = catalog.optJSONObject("playlistSchedules") ?: JSONObject()
    // Keeps selected ids other than the safety one that are allowed, defined, and eligible now
    // under their schedule and seasonal flag.
    val scheduled = selected.filter { it != safety && allowedPlaylist(it) && definitions().firstOrNull { p -> p.optString("id") == it }?.let { p -> NativeSchedule.playlistEligible(schedules.optJSONObject(it), seasonal(p), now, zone) } == true }
    // Scheduled playlists are returned only if at least one usable, available music item belongs
    // to one of them.
    if (scheduled.isNotEmpty() && allMedia().any { usableMusic(it, now) && available(it) && playlistIds(it).any(scheduled::contains) }) return scheduled
    // Com Favoritas utilizáveis, nenhuma playlist é liberada e a de segurança não entra.
    if (feature("favorites") && "Favoritas" in selectedPlaylists && allMedia().any { usableMusic(it, now) && available(it) && it.optString("id") in favorites && playlistIds(it).isNotEmpty() }) return emptyList()
    // Falls back to the safety playlist, or to an empty list when none qualifies.
    return listOfNotNull(safety)
  }
  /**
   * Unlike normal music, this skips date and hour windows; the playlist name is blank when no
   * definition matches the id.
   */
  fun safetyMedia(): List<ProgramItem> {
    val id = catalog.optString("safetyPlaylistId").takeIf { it.isNotBlank() && catalog.optBoolean("safetyPlaylistAvailable", true) && allowedPlaylist(it) } ?: return emptyList()
    val name = definitions().firstOrNull { it.optString("id") == id }?.optString("name").orEmpty()
    return allMedia().filter { it.optString("type") == "music" && it.optBoolean("active", true) && it.optString("src").isNotBlank() && id in playlistIds(it) }.map { ProgramItem(it, name, id) }
  }

  fun eligible(m: JSONObject, now: Instant, offline: Boolean = false) =
    eligibleForIds(m, now, offline, null)

  /**
   * A null `modernPlaylistIds` means the cached `availablePlaylistIds` result is used.
   */
  private fun eligibleForIds(
    m: JSONObject,
    now: Instant,
    offline: Boolean,
    modernPlaylistIds: List<String>?,
  ): Boolean {
    // Retail media never qualifies here, and the sequence loop also skips its slots.
    if (m.optString("type") == "retail_media") return false
    if (m.optString("src").isBlank() || !mediaWindow(m, now)) return false
    // For these spot types, any listed rule must match now; without rules they are blocked only
    // when marked "programmingRequired" or "libraryUpload".
    if (m.optString("type") in setOf("jingle_id", "commercial", "institutional")) {
      val needsRule = m.optBoolean("programmingRequired") || m.optBoolean("libraryUpload")
      val rules = m.optJSONArray("programmingRules")
      if (rules != null) {
        if (!rules.objects().any { NativeSchedule.eligible(it, now, m.optString("programmingTimeZone").ifBlank { zone }) }) return false
      } else if (needsRule) return false
    }
    if (m.optString("type") == "music") {
      if (!m.optBoolean("active", true)) return false
      // A favorite bypasses playlist filtering only when online and when "Favoritas" is selected
      // with the feature on; in id mode it must also belong to some allowed playlist.
      val favoriteFallback = !offline && feature("favorites") && "Favoritas" in selectedPlaylists && m.optString("id") in favorites && (!modernSelection() || playlistIds(m).isNotEmpty())
      if (modernSelection()) {
        if (!favoriteFallback) {
          val allowed = modernPlaylistIds ?: availablePlaylistIds(now, offline)
          if (playlistIds(m).none(allowed::contains)) return false
        }
      } else if (!favoriteFallback && playlistNames(m).none(selectedPlaylists::contains)) return false
    }
    return true
  }

  /**
   * Resolves the playlist id by comparing normalized names among the item's own ids; the id is
   * blank when the name is blank or unmatched.
   */
  private fun context(m: JSONObject, name: String): ProgramItem {
    val definitions = catalog.optJSONArray("playlists")?.objects().orEmpty()
    val id = definitions.firstOrNull { key(it.optString("name")) == key(name) && playlistIds(m).contains(it.optString("id")) }?.optString("id").orEmpty()
    return ProgramItem(m, name, id)
  }

  private fun chooseMusic(
    pool: List<JSONObject>,
    reserved: List<ProgramItem>,
    activeNames: Set<String> = selectedPlaylists,
  ): ProgramItem? {
    // Everything is compared by `physicalKey`, so duplicate entries of one file count once.
    val reservedMusic = reserved.filter { it.type == "music" }
    val reservedKeys = reservedMusic.map { physicalKey(it.raw) }.toSet()
    val recentMusicKeys = recentMusic.map { physicalKey(it.raw) }.toSet()
    val distinctKeys = pool.map(::physicalKey).distinct()
    lastMusicCandidateCount = pool.size
    lastMusicDistinctCount = distinctKeys.size
    lastMusicReservedCount = distinctKeys.count(reservedKeys::contains)
    val reusable = pool.filterNot { physicalKey(it) in reservedKeys }
    val reusableFresh = reusable.filterNot { physicalKey(it) in recentMusicKeys }
    lastMusicFreshCount = reusableFresh.map(::physicalKey).distinct().size
    // The counters are set before this check so the diagnostics also describe an empty pool.
    if (pool.isEmpty()) {
      lastMusicDecision = "no_eligible_music"
      return null
    }

    // Rotates the queue once by its original size, so each request is examined once. For example,
    // with [a, b] where a is pooled but reserved and b is absent, the queue ends as [a].
    repeat(priorityIds.size) {
      val id = priorityIds.removeFirst()
      val priority = pool.firstOrNull { it.optString("id") == id }
      if (priority != null && physicalKey(priority) !in reservedKeys) {
        lastMusicDecision = "priority_request"
        // The label is the first matching active name, else "Favoritas" for a favorite, else
        // blank.
        val playlist = playlistNames(priority).firstOrNull { it in activeNames } ?: if (id in favorites) "Favoritas" else ""
        return context(priority, playlist)
      }
      if (priority != null) priorityIds.addLast(id)
    }

    // Only a diagnostic label; one distinct file reports "single_available" even if it is
    // reserved.
    lastMusicDecision = when {
      lastMusicDistinctCount == 1 -> "single_available"
      reusable.isEmpty() -> "reserved_exhausted"
      reusableFresh.isEmpty() -> "recent_exhausted"
      else -> "fresh"
    }

    // When every usable file was recently played, the fallback repeats one, preferring one that is
    // not the previous item.
    val base = reusableFresh.ifEmpty {
      // Inclui a fila visível antes de repetir confortavelmente a
      // música histórica mais antiga disponível.
      val historyAndReserved = recentMusic.toList() + reservedMusic
      // Reserved items are treated as coming after history, so the last reserved item counts as
      // the previous one.
      val lastKey = historyAndReserved.lastOrNull()?.let { physicalKey(it.raw) }
      val distinctPool = reusable.ifEmpty { pool }
      val distinctWithoutPrevious = distinctPool.filterNot { physicalKey(it) == lastKey }
      val candidates = distinctWithoutPrevious.ifEmpty { distinctPool }
      // Later duplicates overwrite earlier indexes, so the rank is a key's most recent position;
      // the minimum picks the least recently played. With history [X, Y], Y is excluded as
      // previous and X is chosen.
      val rank = historyAndReserved.mapIndexed { index, item -> physicalKey(item.raw) to index }.toMap()
      val oldestRank = candidates.minOf { rank[physicalKey(it)] ?: -1 }
      candidates.filter { (rank[physicalKey(it)] ?: -1) == oldestRank }
    }

    // Keeps the order of `activeNames`, limited to playlists that some base item belongs to.
    val distinctPlaylists = activeNames.filter { name ->
      base.any { name in playlistNames(it) }
    }
    if (distinctPlaylists.isNotEmpty()) {
      // The previous playlist is taken from the reserved queue first, then from history.
      val lastPlaylist = reservedMusic.lastOrNull()?.playbackPlaylist
        ?: recentMusic.lastOrNull()?.playbackPlaylist.orEmpty()
      val alternation = distinctPlaylists.filterNot { key(it) == key(lastPlaylist) }
      val playlist = distinctPlaylists
        .let { if (it.size > 1) alternation.ifEmpty { it } else it }
        .random(random)
      // Never empty, because `playlist` was chosen from names that some base item has.
      val candidates = base.filter { playlist in playlistNames(it) }
      return context(candidates.random(random), playlist)
    }

    // Quando não há associação de playlist, Favoritas continua sendo fallback.
    val favoriteCandidates = base.filter { it.optString("id") in favorites }
    // Checks `selectedPlaylists`, not `activeNames`.
    val playlist = if ("Favoritas" in selectedPlaylists && favoriteCandidates.isNotEmpty()) "Favoritas" else ""
    val candidates = if (playlist == "Favoritas") favoriteCandidates else base
    return context(candidates.random(random), playlist)
  }
  fun next(now: Instant, available: (JSONObject) -> Boolean): ProgramItem? =
    next(now, emptyList(), available)

  fun next(
    now: Instant,
    reserved: List<ProgramItem> = emptyList(),
    available: (JSONObject) -> Boolean = { true },
  ): ProgramItem? = nextForConnection(now, reserved, true, available)

  /**
   * Active playlist ids are computed once per call with `available` and bypass the cache.
   */
  fun nextForConnection(
    now: Instant,
    reserved: List<ProgramItem>,
    online: Boolean,
    available: (JSONObject) -> Boolean = { true },
  ): ProgramItem? {
    val sequence = catalog.optJSONArray("sequence")?.strings().orEmpty()
    if (sequence.isEmpty()) return null
    val activePlaylists = computeAvailablePlaylistIds(now, !online, available)
    // Tries each slot at most once, starting at `sequenceIndex`, which advances even on failure.
    // With [music, jingle_id] and no music, the jingle is returned and the index wraps back to
    // music.
    repeat(sequence.size) {
      val type = sequence[sequenceIndex % sequence.size]
      sequenceIndex = (sequenceIndex + 1) % sequence.size
      if (type == "retail_media") return@repeat
      val media = allMedia().filter {
        it.optString("type") == type && available(it) && eligibleForIds(it, now, !online, activePlaylists)
      }
      if (type == "music") {
        // In id mode, names come from the currently active ids, so alternation only spans
        // scheduled playlists.
        val selectedNames = if (modernSelection()) {
          definitions().filter { it.optString("id") in activePlaylists }.map { it.optString("name") }.toSet()
        } else selectedPlaylists
        chooseMusic(media, reserved, selectedNames)?.let { return it }
      } else if (media.isNotEmpty()) {
        // Items marked "libraryUpload" take precedence over other media of the type.
        val selected = media.filter { it.optBoolean("libraryUpload") }.ifEmpty { media }
        // Avoids the last five started ids unless that leaves nothing.
        val recentIds = recent.takeLast(5).map { it.id }.toSet()
        val nonRecent = selected.filter { it.optString("id") !in recentIds }.ifEmpty { selected }
        return ProgramItem(nonRecent.random(random))
      }
    }
    return null
  }

  /**
   * Must be called for every started item; otherwise the freshness and alternation rules see stale
   * history.
   */
  fun noteStarted(item: ProgramItem) {
    recent += item
    while (recent.size > 30) recent.removeFirst()
    if (item.type == "music") {
      recentMusic += item
      while (recentMusic.size > 8) recentMusic.removeFirst()
    }
  }
  companion object {
    /**
     * For example, "  Música  Sazonal " becomes "musica sazonal".
     */
    fun key(value: String): String {
      val noAccent = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
      return noAccent.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
    }

    /**
     * Precedence is content hash, then "physicalMediaKey", then "assetVersion", then source URL,
     * then id. For example, sha256 "ABC" gives "physical:abc".
     */
    fun physicalKey(media: JSONObject): String {
      val contentKey = media.optString("sha256").trim()
        .ifBlank { media.optString("physicalMediaKey").trim() }
        .ifBlank { media.optString("assetVersion").trim() }
      if (contentKey.isNotBlank()) return "physical:${contentKey.lowercase(Locale.ROOT)}"

      val source = media.optString("src").trim()
      if (source.isNotBlank()) {
        // Normaliza URL sem consultar rede: segmentos "." e ".." não criam
        // identidades distintas para o mesmo arquivo remoto.
        val normalised = runCatching { URI(source).normalize().toString() }.getOrDefault(source)
        return "url:$normalised"
      }
      return "id:${media.optString("id")}"
    }
  }
}

/**
 * Entries that are not objects are skipped.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

@JvmName("objectsOf")
fun objects(array: JSONArray): List<JSONObject> = array.objects()

/**
 * Non-string entries become their string form, and blank entries are dropped.
 */
fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }.filter(String::isNotBlank)

/**
 * Deep copy by serializing and reparsing.
 */
fun cloneJson(value: JSONObject): JSONObject = JSONObject(value.toString())

@JvmName("cloneJsonOf")
fun JSONObject.cloneJson(): JSONObject = cloneJson(this)

/** Lowercase hex SHA-256 digest: 64 characters. */
@JvmName("sha256Of")
fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

/**
 * Plain function form of the extension, for callers that prefer no receiver.
 */
fun sha256(bytes: ByteArray): String = bytes.sha256()
