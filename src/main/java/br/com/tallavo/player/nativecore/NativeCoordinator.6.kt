package br.com.tallavo.player.nativecore

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// This file holds one section of NativeCoordinator: the server event stream, the
// periodic refresh, the diagnostics report, the runtime snapshot and the status sync.
// Members it uses that are declared in other sections:
//   private fun post(generation: Long, block: () -> Unit)
//   private fun now(): Long
//   private fun iso(): String
//   private fun endSession(reason: String, notifyServer: Boolean)
//   private fun slots(): List<Slot>
//   private fun fillQueue()
//   private fun revalidateQueue()
//   private fun campaigns(): JSONArray
//   private fun pollCommands()
//   private fun flushAcks()
//   private fun flushHistory()
//   private fun handleFailure(error: Exception, authEndpoint: Boolean)
//   private fun state()
//   private fun loadUiSection(requested: String)
//   private class Slot
class NativeCoordinator(
    private val player: ExoPlayer,
) {
    private val control: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "aurora-native-control") }
    private val eventThread: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "aurora-native-events") }
    private val uiIo: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "aurora-native-ui") }
    private val auth = NativeAuthorization()
    private val program = NativeProgram()
    private var cache: NativeCache? = null
    private var retail: NativeRetail? = null
    private var online = false
    private var callMode = false
    private var session: Slot? = null
    private var preparing = 0
    private val planned = mutableListOf<ProgramItem>()
    @Volatile private var planningGeneration = 0L
    private val deferredProgram = ArrayDeque<ProgramItem>()
    @Volatile private var epoch = 0L
    @Volatile private var closed = false
    private var refreshBusy = false
    private var statusBusy = false
    private var acksBusy = false
    private var diagnosticBusy = false
    private var lastRefreshAt = 0L
    private var lastStatusAt = 0L
    private var lastEvent = 0L
    private var sseRunning = false
    private var connectedEvents = false
    private var retryEventsAt = 0L
    private var retryAttempt = 0
    private var lastSignature: String? = null
    private var catalogEtag: String? = null
    private val statusPending = ArrayDeque<JSONObject>()
    @Volatile private var api: Tg09Api? = null
    private var night = JSONObject()
    private var config = JSONObject()
    private var catalog = JSONObject()
    private var normalVolume = 70
    private var lastDefaultVolume = -1
    private var message: String? = null
    private var foregroundUi = false
    private var uiHelpSearchRevision = 0L
    private var uiHelpResults = JSONArray()
    private var uiHelpMatchType = ""
    private val uiSectionLoaded = mutableMapOf<String, Long>()
    private var activeUiSection: String? = null
    private val uiDiagnostics = ArrayDeque<JSONObject>()

    private fun flushAcksBatch(ttsAcks: List<Pair<String, String>>, coordinator: NativeCoordinator, gen: Long, api: Tg09Api, base: JSONObject, commandAcks: List<Pair<String, String>>, journal: NativeJournal) {
        var failed = false
                        for ((operation, status) in ttsAcks) {
                            // Sending stops as soon as the epoch moves on or the coordinator
                            // closes. Only operations that got an answer are removed from the
                            // journal, so the rest stay queued for a later flush.
                            if (coordinator.epoch != gen || coordinator.closed) break
                            try {
                                api.json("POST", "/api/player/tts-calls/${Uri.encode(operation)}/complete", cloneJson(base).put("status", status))
                                coordinator.post(gen) { journal.ackTts(operation) }
                            } catch (error: Exception) {
                                // The server no longer knows this call: treat it as acknowledged.
                                if (error is ProtocolFailure && error.status == 404) {
                                    // A 404 counts as done, so an operation the server has dropped
                                    // cannot block the rest of the queue.
                                    coordinator.post(gen) { journal.ackTts(operation) }
                                    continue
                                }
                                failed = true
                                coordinator.post(gen) { coordinator.handleFailure(error, true) }
                                break
                            }
                        }
                        // Command acks are sent only after every TTS ack got through; after a
                        // failure both lists wait for the next flush.
                        if (!failed) {
                            for ((operation, status) in commandAcks) {
                                if (coordinator.epoch != gen || coordinator.closed) break
                                try {
                                    api.json("POST", "/api/player/commands/${Uri.encode(operation)}/ack", cloneJson(base).put("status", status))
                                    coordinator.post(gen) { journal.ackCommand(operation) }
                                } catch (error: Exception) {
                                    if (error is ProtocolFailure && error.status == 404) {
                                        coordinator.post(gen) { journal.ackCommand(operation) }
                                        continue
                                    }
                                    failed = true
                                    coordinator.post(gen) { coordinator.handleFailure(error, true) }
                                    break
                                }
                            }
                        }
                        // acksBusy is cleared in a posted block, and flushAcks runs again only
                        // after a clean pass, to send acks journaled while this batch was in
                        // flight; a failed pass does not retry by itself.
                        coordinator.post(gen) {
                            coordinator.acksBusy = false
                            if (!failed) coordinator.flushAcks()
                        }
    }

    private fun startEvents() {
        if (!auth.bound || sseRunning) return
        val api = api ?: return
        val requestEpoch = epoch
        sseRunning = true
        eventThread.execute {
            try {
                val coordinator = this
                // The second lambda keeps the stream open only while the epoch captured at start
                // is current and the coordinator is open.
                api.events(
                    { type, data ->
                        coordinator.post(requestEpoch) {
                            // Every event, including unknown types, counts as a sign of life and
                            // resets the reconnect backoff.
                            coordinator.lastEvent = SystemClock.elapsedRealtime()
                            coordinator.connectedEvents = true
                            coordinator.retryAttempt = 0
                            when (type) {
                                "session" -> if (data.optString("code") == "SESSION_REVOKED" || data.optString("reason") == "presenca-noturna-expirada") coordinator.endSession("Sessão revogada pelo servidor.", false) else coordinator.refresh()
                                "config", "catalog" -> coordinator.refresh()
                                "help-center" -> {
                                    coordinator.uiHelpSearchRevision += 1
                                    coordinator.uiHelpResults = JSONArray()
                                    coordinator.uiHelpMatchType = "not-found"
                                    // Help results are cleared and marked unloaded, but reloaded
                                    // at once only when help is the visible section.
                                    coordinator.uiSectionLoaded.remove("help")
                                    if (coordinator.activeUiSection == "help") coordinator.loadUiSection("help")
                                }
                                "command" -> coordinator.pollCommands()
                                "notices", "notifications" -> {
                                    coordinator.uiSectionLoaded.remove("notifications")
                                    coordinator.loadUiSection("notifications")
                                }
                                "diagnostic-request" -> coordinator.pollDiagnostics()
                                "heartbeat", "ready" -> if (coordinator.proof(data)) {
                                    coordinator.online = true
                                    // On ready, commands, acks, history, status, diagnostics and
                                    // notifications are all resynced, because events may have been
                                    // missed while disconnected.
                                    if (type == "ready") {
                                        coordinator.pollCommands()
                                        coordinator.flushAcks()
                                        coordinator.flushHistory()
                                        coordinator.sendStatus(true)
                                        coordinator.pollDiagnostics()
                                        coordinator.uiSectionLoaded.remove("notifications")
                                        coordinator.loadUiSection("notifications")
                                    }
                                    coordinator.state()
                                }
                            }
                        }
                    },
                    { requestEpoch == coordinator.epoch && !coordinator.closed },
                )
            } catch (error: Exception) {
                post(requestEpoch) { handleFailure(error, false) }
            } finally {
                // The finally block runs after both a normal return and a failure, so the stream
                // is always rescheduled and sseRunning never stays stuck true.
                post(requestEpoch) {
                    sseRunning = false
                    connectedEvents = false
                    // Any received event resets retryAttempt to 0, so the first retry after a
                    // working stream waits 1 shl 1 = 2 000 ms, the fourth 16 000 ms, and from the
                    // fifth on 1 shl 5 = 32 000 ms is clipped to 30 000 ms, each plus 0 to 750 ms.
                    retryAttempt += 1
                    // Exponential backoff capped at 30 s, plus random jitter.
                    retryEventsAt = SystemClock.elapsedRealtime() + minOf(30_000, 1_000 * (1 shl retryAttempt.coerceAtMost(5))) + (0..750).random()
                    state()
                }
            }
        }
    }

    private fun refresh() {
        if (!auth.bound || refreshBusy) return
        val api = api ?: return
        val requestEpoch = epoch
        // refreshBusy allows one refresh in flight and is cleared on both the success and the
        // failure path.
        refreshBusy = true
        lastRefreshAt = SystemClock.elapsedRealtime()
        val coordinator = this
        control.execute {
            try {
                val grant = api.json("GET", "/api/player/cache-session").body
                val configResponse = api.json("GET", "/api/config")
                val freshConfig = configResponse.body
                api.configureMedia(freshConfig)
                // The stored ETag makes this a conditional GET; a 304 keeps the current catalog
                // and plan.
                val catalogResponse = api.json("GET", "/api/catalog", null, coordinator.catalogEtag)
                coordinator.post(requestEpoch) {
                    coordinator.refreshBusy = false
                    // Config and catalog are applied only when the cache grant still matches the
                    // bound session; otherwise the session has already ended.
                    if (!coordinator.acceptGrant(grant)) return@post
                    coordinator.config = freshConfig
                    // A new catalog throws away the planned, deferred and preparing items built
                    // from the old one.
                    if (catalogResponse.code != 304) {
                        coordinator.catalog = catalogResponse.body
                        coordinator.catalogEtag = catalogResponse.etag
                        coordinator.planningGeneration += 1
                        coordinator.preparing = 0
                        coordinator.planned.clear()
                        coordinator.deferredProgram.clear()
                    }
                    coordinator.program.apply(coordinator.config, coordinator.catalog)
                    coordinator.cache?.setReserve(coordinator.program.safetyMedia())
                    val player = coordinator.config.optJSONObject("player")
                    val defaultVolume = player?.optInt("defaultVolumePercent", 70) ?: 70
                    // normalVolume is overwritten only when the server default changes, so a local
                    // volume change survives refreshes. The initial -1 makes the first refresh
                    // always apply it.
                    if (defaultVolume != coordinator.lastDefaultVolume) {
                        coordinator.normalVolume = defaultVolume
                        coordinator.lastDefaultVolume = defaultVolume
                    }
                    coordinator.online = true
                    coordinator.retail?.reconcile(coordinator.campaigns())
                    coordinator.revalidateQueue()
                    coordinator.fillQueue()
                    coordinator.message = "Programação sincronizada."
                    coordinator.flushHistory()
                    coordinator.pollDiagnostics()
                    coordinator.state()
                }
            } catch (error: Exception) {
                post(requestEpoch) {
                    refreshBusy = false
                    handleFailure(error, true)
                    state()
                }
            }
        }
    }

    private fun acceptGrant(grant: JSONObject): Boolean {
        // The grant must match the authorization and carry the same cache namespace; the session
        // ends without notifying the server otherwise.
        if (!auth.matches(grant) || grant.optString("cacheNamespace") != auth.namespace) {
            endSession("Contexto de autorização alterado.", false)
            return false
        }
        auth.refresh(grant, now())
        return true
    }

    private fun proof(value: JSONObject): Boolean {
        if (!auth.matches(value)) {
            endSession("Sessão ou dispositivo alterado pelo servidor.", false)
            return false
        }
        value.optJSONObject("nightPresence")?.let { night = it }
        return true
    }

    private fun pollDiagnostics() {
        if (diagnosticBusy || !auth.bound || !online) return
        val api = api ?: return
        val requestEpoch = epoch
        val base = cloneJson(auth.context)
        // Only the first 10 safety items are checked, so the reserve reports "ready" only when all
        // 10 are cached.
        val reserve = program.safetyMedia().take(10).mapNotNull { cache?.cached(it) }
        val report = JSONObject()
            .put("playerVersion", "1.1.1")
            .put("worker", JSONObject().put("state", "unsupported"))
            .put("connection", JSONObject().put("state", if (online) "online" else "offline").put("online", online))
            .put("playback", JSONObject()
                .put("state", if (player.isPlaying) "playing" else if (session != null) "paused" else "idle")
                .put("paused", !player.isPlaying)
                .put("currentTime", player.currentPosition.coerceAtLeast(0) / 1000.0)
                .put("readyState", if (player.playbackState == Player.STATE_READY) 4 else 0)
                .put("networkState", 0))
            .put("reserve", JSONObject()
                .put("count", reserve.size)
                .put("bytes", reserve.sumOf { it.length() })
                .put("state", if (reserve.size == 10) "ready" else if (reserve.isEmpty()) "empty" else "partial"))
            .put("lastCommunicationAt", iso())
            .put("sync", JSONObject().put("state", if (refreshBusy) "syncing" else "ready").put("revision", catalog.optLong("playlistSelectionRevision", 0)))
            .put("errors", JSONArray(uiDiagnostics.filter { it.optString("event") in setOf("prepare_failed", "decoder_error", "storage_failure") }.takeLast(30).map {
                // The report is built before the handoff so player and coordinator fields are read
                // on the calling thread, not on uiIo.
                JSONObject()
                .put("event", when (it.optString("event")) { "decoder_error" -> "playback.error"; "storage_failure" -> "cache.write-failed"; else -> "load-failed" })
                .put("code", when { it.optString("code") == "network_unavailable" -> "NETWORK_UNAVAILABLE"; it.optString("code").startsWith("http_") -> it.optString("code").removePrefix("http_"); else -> "OtherError" })
                .put("at", it.optString("at"))
            }))
        diagnosticBusy = true
        val coordinator = this
        uiIo.execute {
            try {
                val requests = api.json("GET", "/api/player/diagnostic-requests").body.optJSONArray("items")?.objects() ?: emptyList()
                // At most 5 requests are answered per poll, each with the same report; the rest
                // wait for the next poll. Entries without an id are skipped.
                for (request in requests.take(5)) {
                    if (coordinator.epoch != requestEpoch || coordinator.closed) break
                    val operation = request.optString("id")
                    if (operation.isBlank()) continue
                    api.json("POST", "/api/player/diagnostic-requests/${Uri.encode(operation)}", cloneJson(base).put("report", report))
                }
                coordinator.post(requestEpoch) { coordinator.diagnosticBusy = false }
            } catch (error: Exception) {
                coordinator.post(requestEpoch) {
                    coordinator.diagnosticBusy = false
                    coordinator.handleFailure(error, true)
                }
            }
        }
    }

    private fun sendStatus(force: Boolean) {
        if (!auth.bound || statusBusy) return
        val sample = runtime()
        // Position is not part of the signature, so an unchanged state is sent at most once every
        // 30 s unless forced.
        val signature = listOf(online, player.isPlaying, session?.token, normalVolume, foregroundUi, callMode).joinToString("|")
        val nowTime = SystemClock.elapsedRealtime()
        if (!force && nowTime - lastStatusAt < 30_000 && signature == lastSignature) return
        lastStatusAt = nowTime
        lastSignature = signature
        // While offline, samples are only queued, capped at 600 with the oldest dropped first.
        if (!online) {
            statusPending.addLast(sample)
            while (statusPending.size > 600) statusPending.removeFirst()
            return
        }
        val api = api ?: return
        val requestEpoch = epoch
        // The pending samples stay queued until the server confirms, so a failed post loses none
        // of them.
        val samples = (statusPending.toList() + sample).takeLast(600)
        val body = cloneJson(auth.context).put("samples", JSONArray(samples))
        statusBusy = true
        val coordinator = this
        control.execute {
            try {
                val response = api.json("POST", "/api/player/status-batch", body).body
                coordinator.post(requestEpoch) {
                    statusBusy = false
                    // Pending samples are cleared only when the response passes proof.
                    if (!proof(response)) return@post
                    statusPending.clear()
                    online = true
                }
            } catch (error: Exception) {
                post(requestEpoch) {
                    statusBusy = false
                    statusPending.addLast(sample)
                    while (statusPending.size > 600) statusPending.removeFirst()
                    handleFailure(error, true)
                }
            }
        }
    }

    private fun runtime(): JSONObject {
        // Gong items are reported as no current item.
        val item = session?.item?.takeUnless { it.type == "gong" }
        val current = if (item == null) JSONObject.NULL else JSONObject()
            .put("id", item.id)
            .put("title", item.title)
            .put("type", item.type)
            .put("artist", item.raw.optString("artist", "Radio Aurora"))
            .put("playbackPlaylist", item.playbackPlaylist)
            .put("playbackPlaylistId", item.playbackPlaylistId)
            .put("currentTime", player.currentPosition / 1000.0)
            .put("duration", if (player.duration > 0) player.duration / 1000.0 else item.duration)
            .put("commandId", item.commandId)
        // Lists the next 3 slots after the player's current index; at index 2 the first 3 slots
        // are skipped. The clamp keeps a negative index from dropping fewer than zero.
        val queue = JSONArray(slots().drop((player.currentMediaItemIndex + 1).coerceAtLeast(0)).take(3).map {
            JSONObject()
                .put("id", it.item.id)
                .put("title", it.item.title)
                .put("type", it.item.type)
                .put("artist", it.item.raw.optString("artist", "Radio Aurora"))
                .put("playbackPlaylist", it.item.playbackPlaylist)
                .put("playbackPlaylistId", it.item.playbackPlaylistId)
        })
        return cloneJson(auth.context)
            .put("ttsProtocol", 1)
            .put("connectionState", if (online) "online" else "offline")
            .put("playbackState", if (player.isPlaying) "playing" else if (session != null) "paused" else "idle")
            .put("lifecycleState", if (foregroundUi) "foreground" else "background")
            .put("visibilityState", if (foregroundUi) "visible" else "hidden")
            .put("current", current)
            .put("queue", queue)
            .put("volumePercent", (player.volume * 100).toInt())
            .put("clientAt", iso())
    }
}
