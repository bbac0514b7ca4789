/*
 * Keeps a per-device JSON journal of retail media spot occurrences, moving each from pending
 * through claimed to executed or not_executed. Most public calls first run initialize once, reload
 * the file with refresh, build a changed copy of the map, persist it with save, and only then
 * report the changed entries through onRecord. A load or save failure, and a failure while
 * emitting in most callers, turns usable off for good and calls onFault; nothing sets it back. The
 * intended flow is scan creating pending entries at matching minutes, claim taking the earliest
 * one, started stamping actualAt, and complete closing it.
 */
package br.com.tallavo.player.nativecore

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

internal class NativeRetail(
    private val file: File,
    private val context: JSONObject,
    private val now: () -> Long = System::currentTimeMillis,
    private val onRecord: (JSONObject) -> Unit = {},
    private val onFault: () -> Unit = {},
) {
    companion object {
        /**
         * Checked both when reading and before writing the journal.
         */
        private const val maxFileBytes = 4 * 1024 * 1024
        private const val maxEntries = 5_000
        /**
         * Caps pending plus claimed entries at scan time; further occurrences are recorded
         * straight away as not_executed.
         */
        private const val maxPending = 100

        // Two 32-bit xor-multiply hashes over the code points, joined as hex.
        fun fingerprint(value: String): String {
            // Each code point above 0xffff is folded in as its high surrogate alone, and the
            // format prints both Ints as unsigned 8-digit hex, giving 16 characters.
            var lower = -0x7ee3623b
            var upper = -0x7a143595
            value.codePoints().forEach { codePoint ->
                val unit = if (codePoint > 0xffff) Character.highSurrogate(codePoint).code else codePoint
                lower = (lower xor unit) * 0x01000193
                upper = (upper xor unit) * -0x3d4d51cb
            }
            return String.format("%08x%08x", lower, upper)
        }

        /**
         * Dashes are stripped from the day and colons from the time, so time "08:30" becomes
         * "0830"; the same campaign, day, minute, radio and device always give the same id, which
         * scan relies on to skip duplicates.
         */
        fun occurrenceId(
            campaignId: String,
            day: String,
            time: String,
            radioId: String,
            deviceId: String,
        ): String = "rm:$campaignId:${day.replace("-", "")}:${time.replace(":", "")}:${
            fingerprint("$radioId|$deviceId")
        }"
    }

    // Scan ignores any minute slot that began before this instant.
    private val startedAt = now()
    // Set before the first refresh, so a failed first initialize is not retried and later calls
    // just return usable.
    private var initialized = false
    // Replaced only by load or by a save whose file move succeeded.
    private var entries = mutableMapOf<String, JSONObject>()
    var usable = true
        private set

    // Deep copy through serialization, so stored entries are never shared with callers or
    // onRecord.
    private fun copy(value: JSONObject): JSONObject {
        return JSONObject(value.toString())
    }

    private fun stamp(): String {
        return Instant.ofEpochMilli(now()).toString()
    }

    private fun terminal(entry: JSONObject): Boolean {
        return entry.optString("state") in setOf("executed", "not_executed")
    }

    // Returns false so callers can write return fault(); an exception from onFault is swallowed.
    private fun fault(): Boolean {
        usable = false
        try {
            onFault()
        } catch (_: Throwable) {
        }
        return false
    }

    private fun emit(entry: JSONObject) {
        onRecord(copy(entry))
    }

    // A missing file has length 0, so the size check passes before the exists check returns an
    // empty map. Any invalid entry throws, which refresh turns into a fault, rejecting the whole
    // journal.
    private fun load(): MutableMap<String, JSONObject> {
        require(file.length() <= maxFileBytes) { "retail journal limit" }
        if (!file.exists()) {
            return mutableMapOf()
        }
        val root = JSONObject(file.readText())
        require(root.getInt("version") == 1)
        val source = root.getJSONObject("entries")
        require(source.length() <= maxEntries)
        return buildMap {
            source.keys().forEach { id ->
                val item = source.getJSONObject(id)
                require(item.optString("occurrenceId") == id)
                require(item.optString("campaignId").isNotEmpty())
                listOf("sessionId", "radioId", "deviceId", "recordedAt").forEach { require(item.optString(it).isNotBlank()) }
                // Entries for a different radio or device than context make the journal
                // unreadable.
                require(item.optString("radioId") == context.optString("radioId") && item.optString("deviceId") == context.optString("deviceId"))
                Instant.parse(item.getString("recordedAt"))
                require(item.optString("state") in setOf("pending", "claimed", "executed", "not_executed"))
                Instant.parse(item.getString("scheduledAt"))
                require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(item.getString("scheduledDate")))
                require(Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(item.getString("scheduledTime")))
                put(id, copy(item))
            }
        }.toMutableMap()
    }

    // Writes to a temporary file, syncs it, then atomically replaces the journal.
    private fun save(next: MutableMap<String, JSONObject>): Boolean {
        // Once faulted, every later save fails immediately.
        if (!usable || next.size > maxEntries) {
            return fault()
        }
        return try {
            val pairs = JSONObject()
            next.forEach { (id, value) -> pairs.put(id, value) }
            val body = JSONObject().put("version", 1).put("entries", pairs).toString()
            val bytes = body.toByteArray()
            require(bytes.size <= maxFileBytes)
            file.parentFile?.takeIf { !it.exists() }?.let { require(it.mkdirs()) }
            val temporary = File(file.parentFile, file.name + ".tmp")
            temporary.outputStream().use { stream ->
                stream.write(bytes)
                // Synced before the move so the replacement file's bytes are on disk.
                stream.fd.sync()
            }
            // Readers see either the old or the new whole file, never a partial write.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // Memory is updated only after the move, so it never runs ahead of the file.
            entries = next
            true
        } catch (_: Exception) {
            fault()
        }
    }

    // Rereads the file on each call, discarding whatever entries held.
    private fun refresh(): Boolean {
        if (!usable) {
            return false
        }
        return try {
            entries = load()
            true
        } catch (_: Exception) {
            fault()
        }
    }

    @Synchronized
    fun initialize(): Boolean {
        if (initialized) {
            return usable
        }
        initialized = true
        if (!refresh()) {
            return false
        }
        val next = entries.mapValues { (_, item) ->
            if (terminal(item)) {
                item
            } else {
                copy(item).put("state", "not_executed").put("reason", "restart_unconfirmed").put("completedAt", stamp())
            }
        }.toMutableMap()
        if (!save(next)) {
            return false
        }
        return try {
            entries.values.forEach { emit(it) }
            true
        } catch (_: Exception) {
            fault()
        }
    }

    // A missing enabled flag counts as true. Only status, dateStart, dateEnd and weekdays reach
    // NativeSchedule.eligible, evaluated in the campaign's programmingTimeZone.
    fun campaignAllowed(campaign: JSONObject, at: Long = now()): Boolean {
        val media = campaign.optJSONObject("media") ?: return false
        if (campaign.optString("id").isEmpty() || media.optString("src").isEmpty() || media.optString("type") != "retail_media") {
            return false
        }
        if (campaign.optString("status") in setOf("suspended", "ended") || !campaign.optBoolean("enabled", true)) {
            return false
        }
        val state = JSONObject()
        listOf("status", "dateStart", "dateEnd", "weekdays").forEach {
            if (campaign.has(it)) {
                state.put(it, campaign.get(it))
            }
        }
        return NativeSchedule.eligible(state, Instant.ofEpochMilli(at), NativeSchedule.zone(campaign.optString("programmingTimeZone")))
    }

    // Non-object items are skipped, a missing id maps to an empty key, and a later duplicate id
    // replaces an earlier one.
    private fun campaigns(raw: JSONArray): Map<String, JSONObject> = buildMap {
        repeat(raw.length()) { index ->
            raw.optJSONObject(index)?.let { put(it.optString("id"), it) }
        }
    }

    fun entryAllowed(entry: JSONObject, campaign: JSONObject?): Boolean {
        if (campaign == null) {
            return false
        }
        // As scan stores it: the media's id, else the campaign's mediaId.
        val mediaId = campaign.optJSONObject("media")?.optString("id", campaign.optString("mediaId")) ?: campaign.optString("mediaId")
        val times = campaign.optJSONArray("times") ?: return false
        // An unparsable scheduledAt rejects the entry instead of throwing.
        val scheduled = runCatching { Instant.parse(entry.getString("scheduledAt")).toEpochMilli() }.getOrNull() ?: return false
        // The campaign is judged at the entry's scheduled instant, not the current time.
        return mediaId == entry.optString("mediaId") && (0 until times.length()).any {
            times.optString(it) == entry.optString("scheduledTime")
        } && campaignAllowed(campaign, scheduled)
    }

    @Synchronized
    fun reconcile(raw: JSONArray): Boolean {
        if (!initialize() || !refresh()) {
            return false
        }
        val supplied = campaigns(raw)
        val next = entries.toMutableMap()
        val changed = mutableListOf<JSONObject>()
        entries.forEach { (id, item) ->
            if (item.optString("state") == "pending" && !entryAllowed(item, supplied[item.optString("campaignId")])) {
                copy(item).put("state", "not_executed").put("reason", "campaign_unavailable").put("completedAt", stamp()).also {
                    next[id] = it
                    changed += it
                }
            }
        }
        if (changed.isEmpty()) {
            return true
        }
        if (!save(next)) {
            return false
        }
        return try {
            changed.forEach { emit(it) }
            true
        } catch (_: Exception) {
            fault()
        }
    }

    @Synchronized
    fun scan(raw: JSONArray): Int {
        if (!initialize() || !refresh() || !reconcile(raw)) {
            return 0
        }
        val current = now()
        val next = entries.toMutableMap()
        val changed = mutableListOf<JSONObject>()
        var pending = entries.values.count { it.optString("state") in setOf("pending", "claimed") }
        campaigns(raw).values.forEach scanCampaign@{ campaign ->
            if (!campaignAllowed(campaign, current)) {
                return@scanCampaign
            }
            val zone = NativeSchedule.zone(campaign.optString("programmingTimeZone"))
            val clock = NativeSchedule.parts(Instant.ofEpochMilli(current), zone)
            val times = campaign.optJSONArray("times") ?: return@scanCampaign
            // A campaign fires only when its zone's current clock time exactly equals one of its
            // times.
            if ((0 until times.length()).none { times.optString(it) == clock.time }) {
                return@scanCampaign
            }
            // With clock.second 42 and current ending in 250 ms, slot is current minus 42 250 ms,
            // the start of that minute.
            val slot = current - clock.second.toLong() * 1_000 - current % 1_000
            if (slot < startedAt) {
                return@scanCampaign
            }
            val identifier = occurrenceId(campaign.optString("id"), clock.day, clock.time, context.optString("radioId"), context.optString("deviceId"))
            // An id already in the journal means this minute was handled, whatever its state.
            if (next.containsKey(identifier)) {
                return@scanCampaign
            }
            val media = campaign.getJSONObject("media")
            val state = if (pending >= maxPending) "not_executed" else "pending"
            val entry = JSONObject()
                .put("occurrenceId", identifier)
                .put("campaignId", campaign.optString("id"))
                .put("sessionId", context.optString("sessionId"))
                .put("radioId", context.optString("radioId"))
                .put("deviceId", context.optString("deviceId"))
                .put("recordedAt", stamp())
                .put("campaignName", campaign.optString("name", media.optString("title", "Spot Retail Media")))
                .put("mediaId", media.optString("id", campaign.optString("mediaId")))
                .put("mediaTitle", media.optString("title"))
                .put("scheduledDate", clock.day)
                .put("scheduledTime", clock.time)
                .put("programmingTimeZone", zone)
                .put("scheduledAt", Instant.ofEpochMilli(slot).toString())
                .put("state", state)
                .put("reason", if (state == "pending") "" else "queue_limit")
            if (state == "pending") {
                pending += 1
            } else {
                entry.put("completedAt", stamp())
            }
            next[identifier] = entry
            changed += entry
        }
        if (changed.isEmpty()) {
            return 0
        }
        // 259_200_000 ms is three days; the first ten characters of the UTC Instant text give
        // yyyy-MM-dd, which compares correctly as a string against scheduledDate. Pruning only
        // runs when something new was added.
        val cutoff = Instant.ofEpochMilli(current - 259_200_000L).toString().take(10)
        next.entries.removeIf { (_, item) -> terminal(item) && item.optString("scheduledDate") < cutoff }
        if (!save(next)) {
            return 0
        }
        return try {
            changed.forEach { emit(it) }
            changed.size
        } catch (_: Exception) {
            fault()
            0
        }
    }

    @Synchronized
    fun peek(raw: JSONArray): JSONObject? {
        if (!usable) {
            return null
        }
        val supplied = campaigns(raw)
        return entries.values.filter { it.optString("state") == "pending" && entryAllowed(it, supplied[it.optString("campaignId")]) }.sortedWith(
            compareBy<JSONObject> { it.optString("scheduledAt") }.thenBy { it.optString("campaignId") },
        ).firstOrNull()?.let(::copy)
    }

    @Synchronized
    fun claim(raw: JSONArray): JSONObject? {
        if (!initialize() || !refresh() || !reconcile(raw)) {
            return null
        }
        val entry = peek(raw) ?: return null
        entry.put("state", "claimed")
        val next = entries.toMutableMap()
        next[entry.getString("occurrenceId")] = entry
        return if (save(next)) copy(entry) else null
    }

    @Synchronized
    fun mediaAllowed(media: JSONObject, raw: JSONArray, at: Long = now()): Boolean {
        if (!usable) {
            return false
        }
        val entry = entries[media.optString("retailOccurrence")] ?: return false
        if (entry.optString("state") != "claimed") {
            return false
        }
        val campaign = campaigns(raw)[entry.optString("campaignId")] ?: return false
        val campaignMedia = campaign.optJSONObject("media") ?: return false
        if (!entryAllowed(entry, campaign)) {
            return false
        }
        return listOf("id", "src", "sha256", "mediaVersion").all { campaignMedia.optString(it) == media.optString(it) }
    }

    @Synchronized
    fun started(id: String): Boolean {
        if (!initialize() || !refresh()) {
            return false
        }
        val entry = entries[id] ?: return false
        if (entry.optString("state") != "claimed" || entry.has("actualAt")) {
            return false
        }
        val next = entries.toMutableMap()
        next[id] = copy(entry).put("actualAt", stamp())
        return save(next)
    }

    @Synchronized
    fun complete(id: String, executed: Boolean, reason: String): Boolean {
        if (!initialize() || !refresh()) {
            return false
        }
        val current = entries[id] ?: return false
        if (terminal(current)) {
            return false
        }
        // Executed without actualAt becomes not_executed with reason no_playback_confirmation; the
        // caller's reason is used only when executed is false.
        val confirmed = executed && current.has("actualAt")
        val completed = copy(current)
            .put("state", if (confirmed) "executed" else "not_executed")
            .put("reason", if (confirmed) "completed" else if (executed) "no_playback_confirmation" else reason)
            .put("completedAt", stamp())
        val next = entries.toMutableMap()
        next[id] = completed
        if (!save(next)) {
            return false
        }
        return try {
            emit(completed)
            true
        } catch (_: Exception) {
            fault()
        }
    }

    @Synchronized
    fun dropPending(reason: String = "interrupted"): Boolean {
        if (!initialize() || !refresh()) {
            return false
        }
        // Each complete refreshes and saves on its own; all stops at the first failure, leaving
        // the rest pending. The nested synchronized calls take the same lock again without
        // blocking.
        return entries.filterValues { it.optString("state") == "pending" }.keys.all { complete(it, false, reason) }
    }

    @Synchronized
    fun cancel(reason: String = "session_ended"): Boolean {
        if (!initialize() || !refresh()) {
            return false
        }
        // Unlike dropPending, this also closes claimed entries.
        return entries.filterValues { !terminal(it) }.keys.all { complete(it, false, reason) }
    }

    @Synchronized
    fun get(id: String): JSONObject? = entries[id]?.let(::copy)
}
