/*
 * Keeps a disk journal of unsent playback history, claimed commands, claimed event keys, and TTS
 * request and receipt state, so this work survives a process restart. Each public method holds the
 * instance lock and checks that storage is still usable. It then changes the in-memory JSONObject
 * and rewrites the whole object through AtomicFile. On load, commands still marked claimed become
 * unacknowledged failures with a failed TTS receipt. A failed write marks the journal unusable,
 * and every later call except eventKnown then throws NativeStorageFailure.
 */
package br.com.tallavo.player.nativecore

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NativeJournal(file: File) {
    private val disk = AtomicFile(file)
    /**
     * Turns false on the first failed persist and never turns back for this instance.
     */
    var usable = true; private set
    // readFully also finds the backup that a write cut short left in place of the file.
    private var state: JSONObject = try { JSONObject(String(disk.readFully(), Charsets.UTF_8)) }
        catch (_: FileNotFoundException) { JSONObject().put("history", JSONArray()).put("commands", JSONObject()).put("events", JSONObject()) }
    init {
        // Maps missing from an older file are added here, so later getJSONObject calls can assume
        // they exist.
        state.put("ttsReceipts", state.optJSONObject("ttsReceipts") ?: JSONObject())
        state.put("ttsRequests", state.optJSONObject("ttsRequests") ?: JSONObject())
        val commands = state.optJSONObject("commands") ?: JSONObject().also { state.put("commands", it) }
        commands.keys().forEach { key ->
            val command = commands.getJSONObject(key)
            // A command still claimed at startup was cut off between claim and finish. It is
            // marked failed with acked false, so pendingAcks reports it.
            if (command.optString("status") == "claimed") {
                command.put("status", "failed").put("reason", "restart_unconfirmed").put("acked", false)
                finishTtsLocked(command.optString("ttsCallId"), executed = false)
            }
        }
        // Writes the repaired state; a failure here throws from the constructor.
        persist()
    }
    private fun healthy() { if (!usable) throw NativeStorageFailure() }

    @Synchronized fun append(event: JSONObject) {
        healthy()
        val history = state.optJSONArray("history") ?: JSONArray()
        val eventId = event.getString("eventId")
        // A repeated eventId returns without writing, so callers may retry append.
        if (history.objects().any { it.optString("eventId") == eventId }) return
        // At 2,000 unsent events the caller must stop until historyAccepted drains entries.
        if (history.length() >= 2_000) throw IllegalStateException("Unsent history limit reached; playback must pause")
        history.put(event.cloneJson()); state.put("history", history); persist()
    }
    @Synchronized fun historyBatch(): JSONArray {
        healthy()
        // Returns at most the first 100 events in insertion order; they stay stored until
        // historyAccepted removes them by id.
        return JSONArray((state.optJSONArray("history")?.objects() ?: emptyList()).take(100))
    }
    @Synchronized fun historyAccepted(ids: Set<String>) {
        healthy()
        // Ids not in the journal are ignored; an empty set still rewrites the file.
        state.put("history", JSONArray((state.optJSONArray("history")?.objects() ?: emptyList()).filterNot { it.optString("eventId") in ids }))
        persist()
    }
    @Synchronized fun claimCommand(id: String, expiresAt: String = "", ttsCallId: String = ""): Boolean {
        healthy()
        val commands = state.getJSONObject("commands")
        // Any id already present returns false whatever its status, so a redelivered command is
        // not run twice until pruneCommands drops its entry.
        if (commands.has(id)) return false
        if (commands.length() >= 2_000) throw IllegalStateException("Command journal limit")
        commands.put(id, JSONObject().put("status", "claimed").put("acked", false).put("expiresAt", expiresAt).put("ttsCallId", ttsCallId))
        persist(); return true
    }
    @Synchronized fun finishCommand(id: String, executed: Boolean) {
        healthy()
        val command = state.getJSONObject("commands").optJSONObject(id)
        // Only a claimed command moves on, so an unknown or already finished id changes nothing
        // but still persists.
        if (command != null && command.optString("status") == "claimed") {
            command.put("status", if (executed) "executed" else "failed")
            finishTtsLocked(command.optString("ttsCallId"), executed)
        }
        persist()
    }
    @Synchronized fun ackCommand(id: String) {
        healthy()
        state.getJSONObject("commands").optJSONObject(id)?.put("acked", true); persist()
    }
    @Synchronized fun pendingAcks(): List<Pair<String, String>> {
        healthy()
        val commands = state.getJSONObject("commands")
        return commands.keys().asSequence().mapNotNull { id ->
            val command = commands.getJSONObject(id); val status = command.optString("status")
            // An executed, unacknowledged command yields (id, "executed"); a still claimed command
            // is left out.
            if (!command.optBoolean("acked") && status in setOf("executed", "failed")) id to status else null
        }.toList()
    }
    @Synchronized fun pruneCommands(serverNow: Long) {
        healthy()
        val commands = state.getJSONObject("commands")
        // NativeCommandPolicy.prunable decides each entry against the server time, and the file is
        // written only if something was removed.
        val remove = commands.keys().asSequence().filter { NativeCommandPolicy.prunable(commands.getJSONObject(it), serverNow) }.toList()
        if (remove.isNotEmpty()) { remove.forEach(commands::remove); persist() }
    }
    @Synchronized fun eventClaim(key: String): Boolean {
        healthy()
        val events = state.optJSONObject("events") ?: JSONObject()
        if (events.has(key)) return false
        // The first caller for a key gets true and later callers get false.
        events.put(key, true); state.put("events", events); persist(); return true
    }
    /**
     * Skips the health check, so it still answers from memory after a storage failure.
     */
    @Synchronized fun eventKnown(key: String): Boolean = state.optJSONObject("events")?.has(key) == true

    /**
     * Runs only under the lock of init or a synchronized caller and does not persist. A blank id
     * means no TTS call, and an existing receipt keeps its first outcome.
     */
    private fun finishTtsLocked(id: String, executed: Boolean) {
        if (id.isBlank()) return
        val receipts = state.getJSONObject("ttsReceipts")
        if (receipts.has(id)) return
        if (receipts.length() >= 2_000) throw IllegalStateException("TTS receipt journal limit")
        receipts.put(id, JSONObject().put("status", if (executed) "executed" else "failed").put("acked", false).put("createdAt", System.currentTimeMillis()))
    }
    @Synchronized fun finishTts(id: String, executed: Boolean) { healthy(); finishTtsLocked(id, executed); persist() }
    @Synchronized fun pendingTtsReceipts(): List<Pair<String, String>> {
        healthy()
        val receipts = state.getJSONObject("ttsReceipts")
        return receipts.keys().asSequence().mapNotNull { id ->
            val receipt = receipts.getJSONObject(id)
            if (receipt.optBoolean("acked")) null else id to receipt.getString("status")
        }.toList()
    }
    @Synchronized fun ackTts(id: String) {
        healthy()
        val receipts = state.getJSONObject("ttsReceipts")
        receipts.optJSONObject(id)?.put("acked", true)
        // Above 500 receipts, the oldest acknowledged ones are removed until 500 remain; 503
        // receipts with 10 acked drops the 3 oldest acked, and unacked receipts are never removed.
        if (receipts.length() > 500) receipts.keys().asSequence()
            .filter { receipts.getJSONObject(it).optBoolean("acked") }
            .sortedBy { receipts.getJSONObject(it).optLong("createdAt") }
            .take(receipts.length() - 500).toList().forEach(receipts::remove)
        persist()
    }
    @Synchronized fun ttsRequestId(fingerprint: String, now: Long): String {
        healthy()
        // Anything other than 64 lowercase hex characters throws IllegalArgumentException.
        require(fingerprint.matches(Regex("[a-f0-9]{64}")))
        val requests = state.getJSONObject("ttsRequests")
        // The stored id is reused if it is under 600,000 ms old and either not accepted or
        // accepted under 2,000 ms ago. Created at 0 and accepted at 1,000, now 2,500 reuses it but
        // now 3,000 makes a new id.
        requests.optJSONObject(fingerprint)?.let { request ->
            if (now - request.optLong("createdAt") < 600_000 &&
                (!request.has("acceptedAt") || now - request.optLong("acceptedAt") < 2_000)
            ) {
                return request.getString("id")
            }
        }
        // Stale entries go first, then the single oldest entry if 100 remain.
        requests.keys().asSequence().filter { now - requests.getJSONObject(it).optLong("createdAt") >= 600_000 }
            .toList().forEach(requests::remove)
        if (requests.length() >= 100) requests.keys().asSequence()
            .minByOrNull { requests.getJSONObject(it).optLong("createdAt") }?.let(requests::remove)
        val id = UUID.randomUUID().toString()
        requests.put(fingerprint, JSONObject().put("id", id).put("createdAt", now)); persist(); return id
    }
    @Synchronized fun ttsRequestAccepted(fingerprint: String, now: Long) {
        healthy()
        // An unknown fingerprint is ignored, but the file is still rewritten.
        state.getJSONObject("ttsRequests").optJSONObject(fingerprint)?.put("acceptedAt", now)
        persist()
    }

    private fun persist() {
        healthy()
        try {
            val data = state.toString()
            // The limit counts string characters, not UTF-8 bytes, and exceeding it also marks the
            // journal unusable.
            if (data.length >= 4_194_304) throw IllegalStateException("Journal limit")
            val stream = disk.startWrite()
            // failWrite discards the partial write so the previous file stays, and the outer catch
            // then disables the journal.
            try { stream.write(data.toByteArray(Charsets.UTF_8)); disk.finishWrite(stream) } catch (error: Exception) { disk.failWrite(stream); throw error }
        } catch (error: Exception) { usable = false; throw NativeStorageFailure(error) }
    }
}
