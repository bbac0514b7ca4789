package br.com.tallavo.player.nativecore

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NativeCoordinator(private val context: Context) {
    private val player = ExoPlayer.Builder(context).build()
    private lateinit var auth: NativeAuthorization
    private lateinit var catalog: JSONObject
    private lateinit var program: NativeProgram
    private var journal: NativeJournal? = null
    private var cache: NativeCache? = null
    private lateinit var speech: NativeSpeech
    private var retail: NativeRetail? = null
    private var active: Slot? = null
    private var preparingCall: ProgramItem? = null
    private lateinit var planned: MutableList<ProgramItem>
    private var playIntent = false
    private lateinit var message: String
    private var online = false

    @Volatile
    private var epoch = 0L

    @Volatile
    private var priorityDownload = false
    private var manualRestartRequired = false
    private lateinit var promotedRetail: String
    private var callMode = false
    private var callPreparing = false

    @Volatile
    private var callPreparationGeneration = 0L
    private lateinit var callBookmark: List<Slot>
    private lateinit var promotedEventKey: String
    private lateinit var unavailable: MutableMap<String, Long>

    private fun failedMedia(code: String) {
        diagnostic("decoder_error", code)
        finishActive("Erro")
        // During a call, a failed item ends the call instead of advancing the regular queue.
        if (callMode) {
            restoreAfterCall(); return
        }
        // Keep the failed media out of rotation for a minute.
        active?.item?.let { unavailable[NativeProgram.physicalKey(it.raw)] = SystemClock.elapsedRealtime() + 60_000L }
        // Skips to the next queued item when there is one; otherwise the queue is cleared and
        // rebuilt.
        if (player.hasNextMediaItem()) {
            player.seekToNextMediaItem()
            player.prepare()
            if (playIntent) player.play()
        } else {
            active = null
            player.clearMediaItems()
            fillQueue()
        }
        message = "Falha em um áudio; programação em recuperação."
        state()
    }

    private fun revalidateQueue() {
        if (callMode) return
        // Walk backwards so removals don't shift the indices still to visit.
        for (index in player.mediaItemCount - 1 downTo 0) {
            val slot = player.getMediaItemAt(index).localConfiguration?.tag as? Slot ?: continue
            // The second argument is true only for the current item when it has already started.
            if (!valid(slot.item, index == player.currentMediaItemIndex && slot.startedAt.isNotBlank())) {
                // The playing item is finished with a reason and paused before it is removed.
                if (index == player.currentMediaItemIndex) {
                    finishSlot(slot, "Interrompido por horário")
                    player.pause()
                }
                player.removeMediaItem(index)
            }
        }
        if (player.mediaItemCount == 0) {
            active = null
            fillQueue()
        } else if (playIntent && !manualRestartRequired && !shutdownActive() && player.playbackState != Player.STATE_IDLE) {
            player.play()
        }
        protect()
    }

    private fun recordHistory(item: ProgramItem, status: String, eventId: String = UUID.randomUUID().toString()) {
        val entry = auth.context.cloneJson().put("eventId", eventId).put("mediaId", item.id)
            .put("title", item.title).put("type", item.type)
            .put("artist", item.raw.optString("artist", "TG09"))
            .put("playbackPlaylist", item.playbackPlaylist)
            .put("playbackPlaylistId", item.playbackPlaylistId)
            .put("status", status).put("playedAt", iso())
        journal?.append(entry)
        rememberUiHistory(entry)
        flushHistory()
    }

    private fun recordRetail(entry: JSONObject) {
        // Any state other than "executed" or "not_executed", including a missing one, is recorded
        // as "pending".
        val state = entry.optString("state").takeIf { it in setOf("executed", "not_executed") }
            ?: "pending"
        val normalized = JSONObject()
            .put("sessionId", entry.getString("sessionId"))
            .put("radioId", entry.getString("radioId"))
            .put("deviceId", entry.getString("deviceId"))
            .put("eventId", "${entry.getString("occurrenceId")}:$state")
            .put("mediaId", entry.optString("mediaId"))
            .put("title", entry.optString("campaignName", entry.optString("mediaTitle")))
            .put("type", "retail_media")
            .put("artist", "Spot Retail Media")
            .put("status", when (state) {
                "executed" -> "Executado"
                "not_executed" -> "Não executado"
                else -> "Pendente"
            })
            .put("playedAt", entry.optString("completedAt", entry.getString("recordedAt")).takeIf {
                state in setOf("executed", "not_executed")
            } ?: entry.getString("recordedAt"))
            .put("occurrenceStatus", state)
        listOf(
            "campaignId", "campaignName", "occurrenceId", "scheduledDate", "scheduledTime",
            "programmingTimeZone", "scheduledAt", "actualAt", "completedAt", "reason"
        ).forEach { key -> if (entry.has(key)) normalized.put(key, entry.get(key)) }
        journal?.append(normalized)
        rememberUiHistory(normalized)
    }

    private fun campaigns(): JSONArray = catalog.optJSONArray("retailMedia") ?: JSONArray()

    private fun promoteRetail() {
        if (promotedRetail.isNotBlank() || promotedEventKey.isNotBlank() || callMode || callPreparing) return
        val currentRetail = retail ?: return
        val pending = currentRetail.peek(campaigns()) ?: return
        val campaign = campaigns().objects().firstOrNull { it.optString("id") == pending.optString("campaignId") }
            ?: return
        val media = campaign.optJSONObject("media") ?: return
        val owner = cache ?: return
        val currentEpoch = epoch
        val occurrenceId = pending.getString("occurrenceId")
        // Set before the download starts so the guard above lets only one retail occurrence be
        // promoted at a time; each failed or rejected path below clears it.
        promotedRetail = occurrenceId
        planned.add(ProgramItem(media))
        protect()
        download(2) {
            try {
                check(offlineStartAllowed("retail_media")) { "Retail unavailable under offline policy" }
                val file = if (!online) owner.cached(ProgramItem(media)) ?: error("Retail unavailable offline") else owner.prepare(ProgramItem(media))
                post(currentEpoch) {
                    planned.removeAll { it.id == media.optString("id") }
                    protect()
                    // Claim only if the occurrence is still the next one due.
                    val authoritative = currentRetail.peek(campaigns())
                    // The occurrence is claimed only after the download finishes, and only if it
                    // is still the one peek returns.
                    val claimed = if (authoritative?.optString("occurrenceId") == occurrenceId) currentRetail.claim(campaigns()) else null
                    if (claimed?.optString("occurrenceId") == occurrenceId) {
                        val item = ProgramItem(media.cloneJson().put("retailOccurrence", occurrenceId), retailOccurrence = occurrenceId)
                        // Campaign rules are checked again at insertion time, and the spot is held
                        // back while an event is promoted; a rejected spot is completed as not
                        // executed.
                        if (currentRetail.mediaAllowed(item.raw, campaigns(), now()) && promotedEventKey.isBlank()) insertPriority(Slot(item, file))
                        else {
                            currentRetail.complete(occurrenceId, false, "campaign_unavailable")
                            promotedRetail = ""
                        }
                    } else promotedRetail = ""
                }
            } catch (error: Exception) {
                post(currentEpoch) {
                    planned.removeAll { it.id == media.optString("id") }
                    protect()
                    val authoritative = currentRetail.peek(campaigns())
                    // A failed download completes the occurrence as not executed only if it is
                    // still next due and the claim succeeds.
                    if (authoritative?.optString("occurrenceId") == occurrenceId && currentRetail.claim(campaigns()) != null) {
                        currentRetail.complete(occurrenceId, false, "media_unavailable")
                    }
                    promotedRetail = ""; handleFailure(error, false)
                }
            }
        }
    }

    private fun insertPriority(slot: Slot) {
        // During a call, priority items go into the bookmark list rather than the player queue.
        if (callMode) {
            // Goes after the first bookmarked item when there is one.
            val where = if (callBookmark.isEmpty()) 0 else 1
            val next = callBookmark.toMutableList().also { it.add(where, slot) }
            callBookmark = next
            protect()
            state()
            return
        }
        // Priority items go right after the current item, or first when the queue is empty.
        val where = if (player.mediaItemCount == 0) 0 else player.currentMediaItemIndex + 1
        player.addMediaItem(where, mediaItem(slot))
        // An idle or ended player has to be prepared again before the new item can play.
        if (player.playbackState in listOf(Player.STATE_IDLE, Player.STATE_ENDED)) player.prepare()
        if (playIntent) player.play()
        protect()
        state()
    }

    private fun scanEvents() {
        if (promotedEventKey.isNotBlank() || callMode || callPreparing) return
        val events = catalog.optJSONArray("events")?.objects().orEmpty()
        for (event in events) {
            val zone = event.optString("programmingTimeZone").ifBlank { program.zone }
            val parts = NativeSchedule.parts(instant(), zone)
            if (!NativeSchedule.eligible(event, instant(), zone) ||
                parts.time !in (event.optJSONArray("times")?.strings()).orEmpty()) continue
            // Event id, local day and time together form the key, so each scheduled time of an
            // event fires at most once.
            val key = "${event.optString("id")}:${parts.day}:${parts.time}"
            if (journal?.eventKnown(key) == true) continue
            val media = event.optJSONObject("media") ?: continue
            // A failed claim skips the event without marking it promoted.
            if (journal?.eventClaim(key) != true) continue
            promotedEventKey = key
            val item = ProgramItem(media.cloneJson().put("type", "event")
                .put("title", event.optString("name", media.optString("title"))).put("eventId", event.optString("id")), eventKey = key)
            // Immediate events, or any event while nothing is playing, start as a call now; others
            // are downloaded and inserted after the current item.
            if (event.optString("executionMode") == "immediate" || !player.isPlaying) prepareCall(item, false)
            else {
                val owner = cache ?: return
                val currentEpoch = epoch
                planned.add(item)
                protect()
                download(1) {
                    try {
                        check(offlineStartAllowed("event")) { "Event unavailable under offline policy" }
                        val file = if (!online) owner.cached(item) ?: error("Event unavailable offline") else owner.prepare(item)
                        post(currentEpoch) {
                            planned.remove(item)
                            // Eligibility is checked again after the download, since the wait can
                            // push the event out of its window.
                            if (valid(item)) insertPriority(Slot(item, file))
                            else { recordHistory(item, "Indisponível"); promotedEventKey = "" }
                            protect()
                        }
                    } catch (error: Exception) {
                        post(currentEpoch) {
                            planned.remove(item)
                            protect()
                            recordHistory(item, "Indisponível offline")
                            promotedEventKey = ""; handleFailure(error, false)
                        }
                    }
                }
            }
            // At most one event is promoted per scan.
            return
        }
    }

    fun instantCall(id: String) {
        if (!program.feature("instantCalls")) return
        val media = program.allMedia().firstOrNull { it.optString("type") == "instant_call" && it.optString("id") == id } ?: return
        prepareCall(ProgramItem(media), false)
    }

    fun priorityMusic(id: String) {
        if (!program.feature("search")) return
        val media = program.allMedia().firstOrNull { it.optString("id") == id && it.optString("type") == "music" } ?: return
        // Only music eligible right now is queued; ids are taken in the order they were
        // prioritized.
        if (program.eligible(media, instant())) {
            program.priorityIds.addLast(id)
            message = "Música priorizada para a próxima seleção musical."
            state()
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun tts(text: String, voice: String = "female") {
        if (!program.feature("virtualAnnouncer")) return
        // Text longer than 500 characters is cut.
        uiRequestTts("/api/player/tts-call", JSONObject().put("text", text.take(500)).put("voice", voice).put("title", "Locutor Virtual"))
    }

    @Throws(JSONException::class)
    private fun prepareLegacySpeech(
        text: String,
        voice: String,
        title: String,
        commandId: String = "",
        commandExpiresAt: String = ""
    ) {
        // A rejected request that carries a command id is still acknowledged, as failed.
        if (manualRestartRequired || !canPlay() || callMode || callPreparing || text.isBlank() || !offlineStartAllowed("call")) {
            if (commandId.isNotBlank()) {
                journal?.finishCommand(commandId, false)
                flushAcks()
            }
            return
        }
        val currentEpoch = epoch
        // Bumping the generation makes any older synthesis callback stale; the check inside the
        // callback drops results whose generation or epoch no longer matches.
        val preparationId = callPreparationGeneration + 1
        callPreparationGeneration = preparationId
        callPreparing = true
        // Marks this speech as the download priority and holds back program preparation until the
        // callback runs.
        priorityDownload = true
        deferProgramPreparation()
        protect()
        val item = ProgramItem(JSONObject()
            .put("id", "local-call-${UUID.randomUUID()}")
            .put("type", "call")
            .put("title", title)
            .put("src", "/native-speech/local.wav")
            .apply { if (commandId.isNotBlank()) put("commandExpiresAt", commandExpiresAt) }, commandId = commandId)
        preparingCall = item
        val output = File(File(context.filesDir, "native-speech"), "${UUID.randomUUID()}.wav")
        message = "Preparando voz local instalada no aparelho…"
        state()
        speech.synthesize(text, voice, output) { file ->
            safe {
                if (currentEpoch != epoch || preparationId != callPreparationGeneration) return@safe
                preparingCall = null
                callPreparing = false
                priorityDownload = false
                // The queue is refilled whatever the synthesis outcome.
                fillQueue()
                when {
                    file == null -> {
                        if (commandId.isNotBlank()) {
                            journal?.finishCommand(commandId, false)
                            flushAcks()
                        }
                        message = "Falha ao gerar a voz local; programação retomada."
                        state()
                        maybePlay()
                    }
                    // If a manual restart became required or playback was no longer allowed during
                    // synthesis, the file is deleted and the command fails.
                    manualRestartRequired || !canPlay() -> {
                        if (commandId.isNotBlank()) {
                            journal?.finishCommand(commandId, false)
                            flushAcks()
                        }
                        file.delete()
                        message = "Ouvinte inicial encerrado; localução local descartada."
                        state()
                    }
                    else -> {
                        if (commandId.isNotBlank()) {
                            // The command is acknowledged as successful before the call is
                            // prepared.
                            journal?.finishCommand(commandId, true)
                            flushAcks()
                        }
                        prepareCall(item, true, file)
                    }
                }
            }
        }
    }

}
