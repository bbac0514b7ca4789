package br.com.tallavo.player.nativecore

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import org.json.JSONObject

class NativeCoordinator(private val context: Context) {

  /**
   * A single thread runs blocking server calls off the main thread, one at a time, in submission
   * order.
   */
  private val control: ExecutorService = Executors.newSingleThreadExecutor()
  private val auth = NativeAuthorization()
  private val loginFeedback = NativeLoginFeedback(Handler(Looper.getMainLooper()))
  private val program = NativeProgram()
  private val speech = NativeSpeech(context, Handler(Looper.getMainLooper())) { state() }
  private val player: ExoPlayer = ExoPlayer.Builder(context).build()
  @Volatile private var api: Tg09Api? = null
  @Volatile private var epoch = 0L
  @Volatile private var planningGeneration = 0L
  @Volatile private var callPreparationGeneration = 0L
  private var journal: NativeJournal? = null
  private var cache: NativeCache? = null
  @Volatile private lateinit var protectedItems: List<ProgramItem>
  private var night = JSONObject()
  private var config = JSONObject()
  private var catalog = JSONObject()
  private var message = ""
  private var retail: NativeRetail? = null
  private var active: Slot? = null
  private var callMode = false
  private var callPreparing = false
  private var preparingCall: ProgramItem? = null
  private var callBookmarkResume = false
  private var normalVolume = 70
  private var lastDefaultVolume = 70
  private var playIntent = false
  private var startedOperation = false
  private var resumeAfterShutdown = false
  private var shutdownWasActive = false
  private var manualRestartRequired = false
  private var uiOverrideUntil = 0L
  private var online = false
  private var operationalFault = false
  private var preparing = 0
  private var reservePreparing = false
  private var reserveRetryAt = 0L
  private val planned = mutableListOf<ProgramItem>()
  private val deferredProgram = ArrayDeque<ProgramItem>()
  private var catalogEtag: String? = null
  private var lastRefreshAt = 0L
  private var lastStatusAt = 0L
  private var lastCommandsAt = 0L
  private var lastEvent = 0L
  private var retryEventsAt = 0L
  private var nextCommandPoll = 0L
  private var lastAckAttempt = 0L
  private var lastHistoryFlush = 0L
  private var connectedEvents = false
  private var statusBusy = false
  private var refreshBusy = false
  private var sseRunning = false
  private val commandQueue = ArrayDeque<JSONObject>()
  private var commandBusy = false
  private var historyBusy = false
  private var acksBusy = false
  @Volatile private var priorityDownload = false

  private fun resetNetworkFlags() {
    sseRunning = false; statusBusy = false; refreshBusy = false; historyBusy = false
    commandBusy = false; acksBusy = false; connectedEvents = false
    // Bumping the generation invalidates any call preparation still in flight.
    callPreparing = false; preparingCall = null; callPreparationGeneration += 1
    priorityDownload = false
    reservePreparing = false; reserveRetryAt = 0
    preparing = 0; planned.clear(); deferredProgram.clear(); commandQueue.clear()
  }

  private fun bind(client: Tg09Api, body: JSONObject, bootstrap: JSONObject, catalogResponse: ApiResponse) {
    val generation = epoch
    auth.bind(body, client.nowMillis())
    api = client
    client.setSessionContext(cloneJson(auth.context))
    // Grants go through post(generation) and apply only if this client is still the bound one, so
    // a late grant from a replaced session is ignored.
    client.setOnCacheGrant { grant -> post(generation) { if (api === client) acceptGrant(grant) } }
    night = body.optJSONObject("nightPresence") ?: JSONObject()
    config = bootstrap
    catalog = catalogResponse.body
    catalogEtag = catalogResponse.etag
    program.apply(config, catalog)
    normalVolume = config.optJSONObject("player")?.optInt("defaultVolumePercent", 70) ?: 70
    lastDefaultVolume = normalVolume
    // The operation key is origin, radio and device, with no session. Journal, retail and UI files
    // therefore persist across logins for the same operation, while the cache key also adds the
    // session and namespace.
    val operation = "${client.origin}|${auth.context.optString("radioId")}|${auth.context.optString("deviceId")}"
    val key = sha256(operation.toByteArray())
    val storageRoot = java.io.File(context.filesDir, "native-journals").apply { mkdirs() }
    journal = NativeJournal(java.io.File(storageRoot, "$key.operations.json"))
    cache = NativeCache(
      context,
      client,
      "$operation|${auth.context.optString("sessionId")}|${auth.namespace}",
    ) { auth.permitsLocal() }
    retail = NativeRetail(
      java.io.File(storageRoot, "$key.retail.json"),
      cloneJson(auth.context),
      { now() },
      { entry -> recordRetail(entry) },
    ) { storageFailure(NativeStorageFailure()) }
    bindUi(java.io.File(storageRoot, "$key.ui.json"))
    // If retail storage fails to initialize, check throws and the bind does not complete.
    check(retail?.initialize() == true)
    online = true; operationalFault = false; manualRestartRequired = false
    lastRefreshAt = SystemClock.elapsedRealtime(); lastStatusAt = 0; lastHistoryFlush = 0
    retryEventsAt = 0
    cache?.setReserve(program.safetyMedia())
    message = "Sessão validada. Preparando próximas faixas; toque em Play para iniciar."
    context.getSharedPreferences("native-settings", Context.MODE_PRIVATE)
      .edit()
      .putString("origin", client.origin)
      .apply()
    applyVolume(); fillQueue(); startEvents(); pollCommands(); flushHistory(); state()
    loadUiSection("notifications")
  }


  fun requestPlay() {
    if (!canPlay()) {
      state()
      return
    }
    manualRestartRequired = false
    playIntent = true
    startedOperation = true
    // With nothing queued, this only starts preparation; playIntent records the request.
    if (player.mediaItemCount == 0) {
      fillQueue()
      message = "Preparando áudio autorizado…"
    } else {
      // An ended player is rewound to the default position and prepared before play.
      if (player.playbackState == Player.STATE_ENDED) {
        player.seekToDefaultPosition()
        player.prepare()
      }
      player.play()
    }
    state(); sendStatus(true)
  }

  fun canPlay(): Boolean {
    if (loginFeedback.busy) {
      message = loginFeedback.message
      return false
    }
    if (operationalFault) {
      message = "Armazenamento indisponível; encerre e valide novamente após corrigir."
      return false
    }
    if (!auth.bound) {
      message = "Faça login e valide a sessão online."
      return false
    }
    if (!auth.permitsLocal()) {
      message = "Autorização temporária expirada. Aguardando validação online."
      refresh()
      return false
    }
    if (nightExpired()) {
      endSession("Prazo de confirmação noturna encerrado.", notifyServer = true)
      return false
    }
    if (shutdownActive()) {
      message = "Rádio desligada pelo horário definido no Admin Master."
      return false
    }
    return true
  }

  fun manualPause() {
    playIntent = false; player.pause(); callBookmarkResume = false
    message = "Pausa manual"; retail?.dropPending("interrupted"); state(); sendStatus(true)
  }

  fun stop() {
    speech.cancel(); playIntent = false; startedOperation = false; player.pause()
    finishActive("Interrompido"); abandonCall(); player.stop(); player.clearMediaItems()
    // Incrementing planningGeneration invalidates planning results requested before this stop.
    active = null; planningGeneration += 1; preparing = 0; planned.clear(); deferredProgram.clear()
    manualRestartRequired = true; retail?.dropPending("interrupted")
    message = "Parado pelo operador. Toque em Play para reiniciar."; protect(); state(); sendStatus(true)
  }

  fun next() {
    // Skipping is ignored during a call or when the prevNext feature is off.
    if (!program.feature("prevNext") || callMode || !canPlay()) return
    finishActive("Interrompido")
    if (player.hasNextMediaItem()) player.seekToNextMediaItem()
    else { active = null; player.clearMediaItems(); fillQueue() }
    if (playIntent) player.play()
  }

  fun setVolume(value: Int) {
    if (!program.feature("volume")) return
    normalVolume = value.coerceIn(0, 100); applyVolume(); state(); sendStatus(true)
  }

  fun confirmNight() {
    if (!auth.bound || !online) {
      message = "A confirmação exige conexão com o servidor."
      state()
      return
    }
    val client = api ?: return
    val generation = epoch
    control.execute {
      try {
        // Confirmation is sent before fetching the grant, and both results apply only through
        // post(generation).
        val result = client.json("POST", "/api/player/night-presence/confirm")
        val grant = client.json("GET", "/api/player/cache-session")
        post(generation) {
          // If the response lacks nightPresence, the previous state is kept.
          night = result.body.optJSONObject("nightPresence") ?: night
          acceptGrant(grant.body)
          message = "Presença confirmada pelo operador."
          state()
        }
      } catch (error: Exception) {
        post(generation) {
          handleFailure(error, true)
          state()
        }
      }
    }
  }

  fun logout() {
    endSession("Sessão encerrada neste aplicativo.", notifyServer = true)
  }

  private fun endSession(reason: String, notifyServer: Boolean) {
    val client = api
    // Snapshot the context before auth.revoke() so the logout request can still send the old
    // sessionId.
    val sessionSnapshot = cloneJson(auth.context)
    client?.closeEvents()
    speech.cancel()
    player.pause()
    // Teardown continues even if finishing the active item, the call or retail throws.
    runCatching {
      finishActive("Interrompido")
      abandonCall()
      retail?.cancel("session_ended")
    }
    // The epoch advances before any state is cleared, so callbacks queued through post(generation)
    // by earlier work carry a stale generation.
    nextEpoch()
    planningGeneration += 1
    playIntent = false
    startedOperation = false
    player.stop()
    player.clearMediaItems()
    active = null
    // The cache is detached first so nothing new reaches it, then it is cleared through
    // download(0).
    val disposedCache = cache
    cache = null
    auth.revoke()
    online = false
    api = null
    resetNetworkFlags()
    protectedItems = emptyList()
    loginFeedback.reset()
    resetUi()
    message = reason
    state()
    download(0) { disposedCache?.clear() }
    // The logout call and session clearing run on the control thread, and their failures are
    // swallowed, so the local session always ends.
    control.execute {
      if (notifyServer && client != null) {
        try {
          client.json("POST", "/api/logout", JSONObject().put("sessionId", sessionSnapshot.optString("sessionId")))
        } catch (_: Exception) {}
      }
      try {
        client?.clearSession()
      } catch (_: Exception) {
      }
    }
  }

  private fun tick() {
    if (!auth.bound) return
    if (nightExpired()) {
      endSession("Sem confirmação noturna: entre novamente para continuar.", notifyServer = true)
      return
    }
    if (!auth.permitsLocal()) {
      player.pause()
      finishActive("Interrompido por autorização")
      abandonCall()
      active = null
      player.clearMediaItems()
      planningGeneration += 1
      preparing = 0
      planned.clear()
      playIntent = false
      manualRestartRequired = true
      retail?.cancel("authorization_expired")
      message = "Autorização temporária expirada; valide online e toque em Play."
      // While authorization is expired, refresh is retried at most every 30 s.
      if (SystemClock.elapsedRealtime() - lastRefreshAt > 30_000L) refresh()
      state()
      return
    }
    // After a storage fault the tick stops here, skipping playback and network upkeep until a new
    // bind clears the flag.
    if (operationalFault) return

    val shutdown = shutdownActive()
    // This acts only on the edge into shutdown. Play intent is recorded before it is cleared, and
    // restart is manual unless the rule sets manualRestartAfter to false.
    if (shutdown && !shutdownWasActive) {
      resumeAfterShutdown = playIntent
      manualRestartRequired = operationRule("shutdown")?.optBoolean("manualRestartAfter", true) ?: true
      player.pause()
      finishActive("Interrompido por horário")
      abandonCall()
      active = null
      player.clearMediaItems()
      planningGeneration += 1
      preparing = 0
      planned.clear()
      playIntent = false
      message = "Desligado pelo horário definido pelo Admin Master."
    }
    if (!shutdown && shutdownWasActive) {
      message = if (manualRestartRequired) "Horário liberado. Toque em Play para reiniciar." else "Horário liberado."
      // Auto-resume happens only when the rule allows it and playback was intended at shutdown.
      if (!manualRestartRequired && resumeAfterShutdown) requestPlay()
    }
    shutdownWasActive = shutdown
    applyVolume()
    if (!shutdown) {
      revalidateQueue()
      retail?.reconcile(campaigns())
      // Retail and events are scheduled only during intended, started playback outside a call.
      if (startedOperation && playIntent && !callMode && !callPreparing) {
        retail?.scan(campaigns())
        scanEvents()
        promoteRetail()
      } else if (!playIntent) {
        retail?.dropPending("interrupted")
      }
      val partialLimit = partialMusicLimit()
      // The limit is in seconds and currentPosition is in ms; for example, 90 s ends a music track
      // at 90_000 ms.
      if (!callMode && player.isPlaying && active?.item?.type == "music" && partialLimit > 0 &&
        player.currentPosition >= partialLimit * 1_000
      ) {
        finishActive("Executado")
        if (player.hasNextMediaItem()) player.seekToNextMediaItem() else {
          active = null; player.clearMediaItems(); fillQueue()
        }
      }
      fillQueue()
      prepareReserve()
    }
    val nowElapsed = SystemClock.elapsedRealtime()
    if (!sseRunning && nowElapsed >= retryEventsAt) startEvents()
    // Poll commands when events are disconnected, silent for over 60 s, or when 330 s have passed
    // since the last poll. nextCommandPoll gates each poll.
    if ((!connectedEvents || nowElapsed - lastEvent > 60_000L ||
        nowElapsed - lastCommandsAt >= 330_000L) &&
      nowElapsed >= nextCommandPoll
    ) pollCommands()
    if (online && nowElapsed - lastAckAttempt >= 30_000L) flushAcks()
    // Refresh every 5 min while online and every 30 s while offline.
    val refreshInterval = if (online) 5L * 60_000L else 30_000L
    if (nowElapsed - lastRefreshAt >= refreshInterval) refresh()
    sendStatus(false)
    if (nowElapsed - lastHistoryFlush > 120_000L) flushHistory()
    state()
  }

  private fun operationRule(name: String): JSONObject? =
    config.optJSONObject("operationRules")?.optJSONObject(name)

  private fun activeRule(rule: JSONObject?): Boolean =
    rule != null && rule.optBoolean("enabled") && rule.optJSONArray("weekdays")?.length()?.let { it > 0 } == true &&
      NativeSchedule.eligible(rule, instant(), program.zone)

  /**
   * Until uiOverrideUntil, the shutdown rule is ignored.
   */
  private fun shutdownActive(): Boolean =
    SystemClock.elapsedRealtime() >= uiOverrideUntil && activeRule(operationRule("shutdown"))

  private fun nightSuspended(): Boolean = night.optBoolean("suspended") ||
    config.optBoolean("suspendAutomaticShutdown") ||
    config.optJSONObject("radio")?.optBoolean("suspendAutomaticShutdown") == true

  /**
   * A missing or unparsable deadline becomes Long.MAX_VALUE and never expires. Suspension
   * overrides even a passed deadline.
   */
  private fun nightExpired(): Boolean = !nightSuspended() &&
    runCatching { Instant.parse(night.optString("deadlineAt")).toEpochMilli() }
      .getOrDefault(Long.MAX_VALUE).let { !night.optBoolean("confirmed") && now() >= it }

  private fun applyVolume() {
    val volumeRule = operationRule("volume")
    // An active volume rule without volumeCapPercent caps volume at 25%.
    val nightLimit = if (activeRule(volumeRule)) volumeRule!!.optInt("volumeCapPercent", 25) else 100
    // Call mode boosts volume 1.4×, floored at 15 and capped at 100, before the night cap. For
    // example, 50 becomes 70, 5 becomes 15, and 80 becomes 100; a cap of 25 then reduces that 100
    // to 25.
    val callVolume = if (callMode) (normalVolume * 1.4).toInt().coerceAtLeast(15).coerceAtMost(100) else normalVolume
    // ExoPlayer volume ranges from 0 to 1, so 70 becomes 0.7f.
    player.volume = callVolume.coerceAtMost(nightLimit).coerceIn(0, 100) / 100f
  }

  // Seconds of each music track to play while the partial-music schedule applies; 0 plays tracks in full.
  private fun partialMusicLimit(): Int {
    val schedule = config.optJSONObject("player")?.optJSONObject("partialMusicSchedule") ?: return 0
    if (!schedule.optBoolean("enabled")) return 0
    val parts = NativeSchedule.parts(instant(), program.zone)
    val days = schedule.optJSONArray("days")
    // With no days listed, every weekday qualifies.
    if (days != null && days.length() > 0 && (0 until days.length()).none { days.optInt(it, -1) == parts.weekday }) return 0
    // An unparsable start or end disables partial play.
    val start = NativeSchedule.minutes(schedule.optString("start", "00:00"), 0) ?: return 0
    val end = NativeSchedule.minutes(schedule.optString("end", "23:59"), 23 * 60 + 59) ?: return 0
    // When start is after end, the window wraps midnight. For example, 22:00–02:00 (1320..120)
    // matches minute ≥ 1320 or ≤ 120. Both ends are inclusive.
    val inWindow = if (start <= end) parts.minute in start..end else parts.minute >= start || parts.minute <= end
    if (!inWindow) return 0
    return schedule.optInt("seconds", 0)
  }
}
