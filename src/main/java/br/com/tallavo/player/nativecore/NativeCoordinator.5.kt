package br.com.tallavo.player.nativecore

import android.content.Context
import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class NativeCoordinator(
    context: Context,
) {
    /**
     * Three separate single-thread executors keep each kind of work serial. A slow call download
     * never delays command polling or acknowledgement uploads.
     */
    private val control = Executors.newSingleThreadExecutor()
    private val receipts = Executors.newSingleThreadExecutor()
    private val callDownloads = Executors.newSingleThreadExecutor()
    /**
     * These are read from the download thread inside the cancellation check, so writes from the
     * control side must be visible there.
     */
    @Volatile private var closed = false
    @Volatile private var epoch = 0L

    private val auth = NativeAuthorization(context)
    private val player = ExoPlayer.Builder(context).build()
    @Volatile
    private var api: Tg09Api? = null
    private var journal: NativeJournal? = null
    private var cache: NativeCache? = null
    private lateinit var program: NativeProgram
    private lateinit var speech: NativeSpeech

    private var online = false
    private var playIntent = false
    private var manualRestartRequired = false
    private var callBookmark = listOf<Slot>()
    private var callBookmarkPosition = 0L
    private var callBookmarkResume = false
    private var callMode = false
    private var acksBusy = false
    private var commandBusy = false
    private var nextCommandPoll = 0L
    private var lastAckAttempt = 0L
    private var lastCommandsAt = 0L
    private var callPreparing = false
    @Volatile
    private var callPreparationGeneration = 0L
    private var preparingCall: ProgramItem? = null
    private var active: Slot? = null
    @Volatile
    private var priorityDownload = false
    private val commandQueue = ArrayDeque<JSONObject>()
    private val planned = mutableListOf<ProgramItem>()
    private var promotedEventKey: String? = null
    private var message: String? = null

    private fun failCall(item: ProgramItem) {
        item.commandId.takeIf(String::isNotBlank)?.let { journal?.finishCommand(it, false) }
        item.raw.optString("ttsCallId").takeIf(String::isNotBlank)?.let { journal?.finishTts(it, false) }
        flushAcks()
    }

    private fun prepareCall(item: ProgramItem, gong: Boolean, preparedFile: File? = null) {
        // A call that cannot start is failed immediately. The queue then moves on so later
        // commands are not stuck behind it.
        if (manualRestartRequired || !canPlay() || callMode || callPreparing || !valid(item, false)) {
            failCall(item)
            preparedFile?.delete()
            processCommandQueue()
            return
        }
        val currentCache = cache
        if (currentCache == null) {
            failCall(item)
            preparedFile?.delete()
            return
        }
        val currentEpoch = epoch
        // Each preparation takes a new generation. Completions compare against it, so a result
        // from a superseded or abandoned call is dropped rather than applied.
        val generation = ++callPreparationGeneration
        val gongItem = if (gong) ProgramItem(
            JSONObject().put("id", "native-gong").put("type", "gong").put("title", "Chamada TG09").put("src", "/media/gong.wav")
        ) else null
        callPreparing = true
        preparingCall = item
        priorityDownload = true
        deferProgramPreparation()
        // The call and gong stay in planned for the whole download. Both completion paths remove
        // them.
        planned += item
        gongItem?.let { planned += it }
        protect()
        callDownloads.execute {
            try {
                // A download is abandoned once the coordinator closes or a newer call or epoch supersedes it.
                val callFile = preparedFile ?: if (online) currentCache.prepare(item) { closed || epoch != currentEpoch || generation != callPreparationGeneration }
                else currentCache.cached(item) ?: throw IllegalStateException("Call unavailable offline")
                val prepared = mutableListOf<Slot>()
                // The gong is used only if it is already cached. It is never downloaded, so a
                // missing gong just drops it and the call plays alone.
                gongItem?.let { currentCache.cached(it)?.let { file -> prepared += Slot(it, file) } }
                prepared += Slot(item, callFile)
                post(currentEpoch) {
                    // A stale completion only discards the file it was handed. The newer
                    // preparation owns callPreparing, planned and the player.
                    if (generation != callPreparationGeneration) {
                        preparedFile?.delete()
                        return@post
                    }
                    callPreparing = false
                    preparingCall = null
                    priorityDownload = false
                    planned.remove(item)
                    gongItem?.let(planned::remove)
                    if (manualRestartRequired || !canPlay() || !valid(item, false)) {
                        preparedFile?.delete()
                        failCall(item); protect(); state(); processCommandQueue(); fillQueue()
                        return@post
                    }
                    // The bookmark keeps the current slot and everything after it, plus the
                    // position within the current slot. restoreAfterCall can then rebuild the
                    // queue.
                    callBookmark = slots().drop(player.currentMediaItemIndex.coerceAtLeast(0))
                    callBookmarkPosition = player.currentPosition
                    callBookmarkResume = playIntent
                    callMode = true
                    player.setMediaItems(prepared.map(::mediaItem), true)
                    player.prepare()
                    player.play()
                    applyVolume()
                    message = "Chamada em execução"
                    protect()
                    state()
                }
            } catch (error: Exception) {
                post(currentEpoch) {
                    if (generation != callPreparationGeneration) {
                        preparedFile?.delete()
                        return@post
                    }
                    callPreparing = false
                    preparingCall = null
                    priorityDownload = false
                    planned.remove(item)
                    gongItem?.let(planned::remove)
                    protect()
                    preparedFile?.delete()
                    failCall(item)
                    if (item.eventKey.isNotBlank()) {
                        recordHistory(item, "Indisponível")
                        // The failed event item is recorded once, and the promoted key is cleared
                        // so it is not retried as the current event.
                        promotedEventKey = ""
                    }
                    message = "Não foi possível reproduzir a chamada."
                    // Cancellation comes from the supersede check and is expected. Only real
                    // errors go to handleFailure.
                    if (error !is CancellationException) handleFailure(error, false)
                    state(); processCommandQueue(); fillQueue()
                }
            }
        }
    }

    private fun restoreAfterCall() {
        val remaining = callBookmark.filter { !it.finished && valid(it.item, it.startedAt.isNotBlank()) }
        // If the bookmarked head slot was finished or became invalid during the call, the first
        // surviving slot is a different item. It starts from 0 instead of the saved offset.
        val resumeFromStart = remaining.firstOrNull()?.token != callBookmark.firstOrNull()?.token
        val position = if (resumeFromStart) 0L else callBookmarkPosition
        // Playback resumes only if it was playing before the call and is still wanted now. A pause
        // requested during the call therefore wins.
        val shouldPlay = callBookmarkResume && playIntent && !manualRestartRequired && !shutdownActive() && auth.permitsLocal()
        callMode = false
        callBookmark = emptyList()
        active = null
        if (remaining.isNotEmpty()) player.setMediaItems(remaining.map(::mediaItem), 0, position) else player.clearMediaItems()
        player.prepare()
        player.playWhenReady = shouldPlay
        applyVolume()
        protect()
        fillQueue()
        flushAcks()
        processCommandQueue()
        state()
    }

    private fun abandonCall() {
        speech.cancel()
        // Bumping the generation makes any in-flight download's posted result a no-op.
        callPreparationGeneration += 1
        preparingCall?.let(::failCall)
        preparingCall = null
        if (!callMode) {
            callPreparing = false
            priorityDownload = false
            return
        }
        // These slots will never be restored, so each is closed as interrupted instead of being
        // left open.
        callBookmark.filterNot(Slot::finished).forEach { finishSlot(it, "Interrompido") }
        callBookmark = emptyList()
        callMode = false
        callPreparing = false
        priorityDownload = false
    }

    private fun pollCommands() {
        val currentApi = api
        // commandBusy allows only one poll in flight. It is cleared on both the success and the
        // error paths.
        if (!auth.bound || currentApi == null || commandBusy) return
        val currentEpoch = epoch
        commandBusy = true
        lastCommandsAt = SystemClock.elapsedRealtime()
        nextCommandPoll = lastCommandsAt + 4_000
        control.execute {
            try {
                val body = currentApi.json("GET", "/api/player/commands").body
                post(currentEpoch) {
                    commandBusy = false
                    if (!proof(body)) return@post
                    online = true
                    journal?.pruneCommands(now())
                    for (raw in body.optJSONArray("commands")?.objects().orEmpty()) {
                        val id = raw.optString("id")
                        // Only commands the journal newly claims are queued, so a command repeated
                        // across polls runs once. For tts_audio the claim carries ttsCallId,
                        // falling back to the command id.
                        if (id.isNotBlank() && journal?.claimCommand(
                                id,
                                raw.optString("expiresAt"),
                                if (raw.optString("type") == "tts_audio") raw.optString("ttsCallId", id) else "",
                            ) == true
                        ) commandQueue.addLast(raw)
                    }
                    flushAcks()
                    processCommandQueue()
                }
            } catch (error: Exception) {
                post(currentEpoch) {
                    commandBusy = false
                    handleFailure(error, true)
                    // After a failure, polling retries after 4 s while online and backs off to 30
                    // s when offline.
                    nextCommandPoll = SystemClock.elapsedRealtime() + if (online) 4_000 else 30_000
                }
            }
        }
    }

    private fun processCommandQueue() {
        // Commands run one at a time. A call in progress holds the queue until its completion
        // calls back in here.
        if (callMode || callPreparing || commandQueue.isEmpty() || !auth.bound) return
        val command = commandQueue.removeFirst()
        val id = command.optString("id")
        // An expired or foreign command is failed and skipped, and the next one is tried straight
        // away.
        if (!NativeCommandPolicy.timely(command, auth.context.optString("radioId"), now())) {
            journal?.finishCommand(id, false)
            flushAcks()
            processCommandQueue()
            return
        }
        when (command.optString("type")) {
            "instant_call" -> {
                val media = program.allMedia().firstOrNull {
                    it.optString("id") == command.optString("mediaId") && it.optString("type") == "instant_call"
                }
                if (media == null) {
                    journal?.finishCommand(id, false)
                    flushAcks()
                    processCommandQueue()
                } else prepareCall(
                    ProgramItem(cloneJson(media).put("commandExpiresAt", command.optString("expiresAt")), commandId = id),
                    false,
                )
            }
            "tts_call" -> prepareLegacySpeech(
                text = command.optString("text"), voice = command.optString("voice", "female"),
                title = command.optString("title", "Locutor Virtual"), commandId = id,
                expiresAt = command.optString("expiresAt"),
            )
            "tts_audio" -> {
                val source = command.optString("src")
                // Only audio served from the TTS cache path is accepted. Any other source fails
                // the command.
                if (source.startsWith("/api/player/tts-cache/")) {
                    val call = JSONObject()
                        .put("id", "call-$id")
                        .put("type", "call")
                        .put("title", command.optString("title", "Locutor Virtual"))
                        .put("src", source)
                        .put("ttsCallId", command.optString("ttsCallId", id))
                        .put("commandExpiresAt", command.optString("expiresAt"))
                    prepareCall(ProgramItem(call, commandId = id), true)
                } else {
                    journal?.finishCommand(id, false); flushAcks(); processCommandQueue()
                }
            }
            else -> {
                journal?.finishCommand(id, false)
                message = "Chamada não executada: tipo de comando desconhecido."
                flushAcks()
                state()
                processCommandQueue()
            }
        }
    }

    private fun flushAcks() {
        val currentApi = api
        val currentJournal = journal
        if (acksBusy || !auth.bound || !online || currentApi == null || currentJournal == null) return
        val currentEpoch = epoch
        val authorization = cloneJson(auth.context)
        // At most 100 of each kind go per round. The flushAcks at the end of a confirmed round
        // sends the rest.
        val acks = currentJournal.pendingAcks().take(100)
        val receiptsToSend = currentJournal.pendingTtsReceipts().take(100)
        if (acks.isEmpty() && receiptsToSend.isEmpty()) return
        acksBusy = true
        lastAckAttempt = SystemClock.elapsedRealtime()
        receipts.execute {
            for (receipt in receiptsToSend) {
                try {
                    val body = receipt.body.put("auth", cloneJson(authorization))
                    val response = currentApi.json(receipt.method, receipt.path, body).body
                    // A missing "ok" counts as accepted, but the echoed radioId must always match.
                    if (!response.optBoolean("ok", true) || response.optString("radioId") != authorization.optString("radioId")) throw Tg09Exception("Confirmação TTS recusada.")
                    currentJournal.finishTtsReceipt(receipt.callId)
                } catch (error: Exception) {
                    // Terminal failures drop the receipt. Any other error leaves it pending for a
                    // later round.
                    if (nativeTerminalFailure(error)) currentJournal.finishTtsReceipt(receipt.callId)
                }
            }
            // Command and lifecycle acks carry only radioId and deviceId, not the full
            // authorization.
            val auth = JSONObject().put("radioId", authorization.optString("radioId")).put("deviceId", authorization.optString("deviceId"))
            val terminalCommands = acks.filter { it.kind == "command_succeeded" || it.kind == "command_failed" }
            for (ack in terminalCommands) {
                try {
                    val acknowledged = currentApi.json("POST", NativeApi.COMMAND_ACK, JSONObject().put("auth", cloneJson(auth)).put("ackId", ack.id).put("commandId", ack.targetId)).body
                    if (acknowledged.optString("radioId") != auth.optString("radioId") || acknowledged.optString("commandId") != ack.targetId) throw Tg09Exception("Confirmação de comando recusada.")
                } catch (error: Exception) {
                    // A retryable command-ack failure ends the whole round before lifecycle acks
                    // are sent. Nothing in the journal is finished.
                    if (!nativeTerminalFailure(error)) {
                        post(currentEpoch) { acksBusy = false; handleFailure(error, true) }
                        return@execute
                    }
                }
            }
            val commandIds = terminalCommands.map(NativeJournal.Ack::targetId).toSet()
            // Command outcomes (ids "cmd-ok-<id>" and "cmd-fail-<id>") were sent above, so they
            // are left out of the lifecycle batch.
            val lifecycle = acks.filter { it.id !in commandIds.map { id -> "cmd-ok-$id" }.toSet() && it.id !in commandIds.map { id -> "cmd-fail-$id" }.toSet() }.map { ack ->
                JSONObject().put("id", ack.id).put("type", ack.kind).put("mediaId", ack.targetId).put("itemKey", ack.targetId).put("playedAt", ack.observedAt).put("ok", ack.kind != "plays_completed").put("reason", ack.reason).put("detail", ack.reason.ifBlank { if (ack.kind == "plays_completed") "Execução concluída no Android." else "Falha no Android." })
            }.take(100)
            if (lifecycle.isEmpty()) {
                post(currentEpoch) { acksBusy = false }
                return@execute
            }
            try {
                val body = currentApi.json("POST", NativeApi.LIFECYCLE_BATCH, JSONObject().put("auth", cloneJson(auth)).put("acks", JSONArray(lifecycle))).body
                if (body.optString("radioId") != auth.optString("radioId")) throw Tg09Exception("Confirmações recusadas.")
                // Without confirmedIds in the reply, every ack in this round counts as confirmed,
                // including the command acks.
                val confirmed = if (body.optJSONArray("confirmedIds") != null) body.confirmedIds() else acks.mapTo(mutableSetOf(), NativeJournal.Ack::id).toSet()
                post(currentEpoch) {
                    acksBusy = false
                    online = true
                    // A confirmed id that the journal cannot finish means its state disagrees with
                    // the server. Playback is then held until a manual restart.
                    confirmed.forEach { if (!currentJournal.finishAck(it)) manualRestartRequired = true }
                    journal?.pruneThroughWatermark()
                    if (confirmed.isNotEmpty()) protect()
                    flushAcks()
                }
            } catch (error: Exception) {
                post(currentEpoch) { acksBusy = false; handleFailure(error, true) }
            }
        }
    }

}
