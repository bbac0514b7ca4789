package br.com.tallavo.player.nativecore

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.time.Instant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class NativeCoordinator(
    private val context: Context,
    private val player: ExoPlayer,
    private val publish: (Bundle) -> Unit,
) {
    private var acksBusy = false
    private var active: Slot? = null
    @Volatile private var api: Tg09Api? = null
    private var cache: NativeCache? = null
    private var callBookmarkPosition = 0L
    private var callBookmarkResume = false
    private var callMode = false
    @Volatile private var callPreparationGeneration = 0L
    private var callPreparing = false
    @Volatile private var closed = false
    private var commandBusy = false
    private var connectedEvents = false
    private var diagnosticBusy = false
    @Volatile private var epoch = 0L
    private var historyBusy = false
    private var journal: NativeJournal? = null
    private var lastAckAttempt = 0L
    private var lastCommandsAt = 0L
    private var lastEvent = 0L
    private var lastHistoryFlush = 0L
    private var lastRefreshAt = 0L
    private var lastStatusAt = 0L
    private var manualRestartRequired = false
    private var nextCommandPoll = 0L
    private var online = false
    private var operationalFault = false
    @Volatile private var planningGeneration = 0L
    private var playIntent = false
    private var playlistUnlockUntil = 0L
    private var preparing = 0
    private var preparingCall: ProgramItem? = null
    @Volatile private var priorityDownload: Boolean = false
    private var refreshBusy = false
    private var reservePreparing = false
    private var reserveRetryAt = 0L
    private var resumeAfterShutdown = false
    private var retail: NativeRetail? = null
    private var retryAttempt = 0
    private var retryEventsAt = 0L
    private var shutdownWasActive = false
    private var sseRunning = false
    private var startedOperation = false
    private var statusBusy = false
    private var uiHelpSearchRevision = 0L
    private var uiImageCatalog: JSONObject? = null
    private var uiImageConfig: JSONObject? = null
    private var uiOverrideUntil = 0L
    private var uiPlaylistCatalog: JSONObject? = null
    private var uiPlaylistSaveBusy = false
    private var uiRevision = 0L
    private var uiStore: NativeUiStore? = null
    private var uiTtsRequestBusy = false
    private var uiUnread = 0

    private val handler = Handler(Looper.getMainLooper())
    private val control = Executors.newSingleThreadExecutor()
    private val eventThread = Executors.newSingleThreadExecutor()
    private val callDownloads = Executors.newSingleThreadExecutor()
    private val callRequests = Executors.newSingleThreadExecutor()
    private val receipts = Executors.newSingleThreadExecutor()
    /**
     * A single worker takes queued tasks in their priority order, not in submission order.
     */
    private val downloads = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, PriorityBlockingQueue())
    private val serial = AtomicLong()
    private val auth = NativeAuthorization { SystemClock.elapsedRealtime() }
    private val program = NativeProgram()
    private val loginFeedback = NativeLoginFeedback()
    private val speech = NativeSpeech(context)
    private val attemptEpochLock = Any()
    @Volatile private var protectedItems: List<ProgramItem> = emptyList()
    private var night = JSONObject()
    private var config = JSONObject()
    private var catalog = JSONObject()
    private var catalogEtag = ""
    private val commandQueue = ArrayDeque<JSONObject>()
    private var normalVolume = 70
    private var lastDefaultVolume = -1
    private val planned = mutableListOf<ProgramItem>()
    private val deferredProgram = ArrayDeque<ProgramItem>()
    private val unavailable = mutableMapOf<String, Long>()
    private var callBookmark = emptyList<Slot>()
    private var promotedEventKey = ""
    private var promotedRetail = ""
    private var message = "Entre com o acesso exclusivo da sua unidade."
    private var foregroundUi = true
    private val statusPending = ArrayDeque<JSONObject>()
    private var lastSignature = ""

    /**
     * Reschedules itself every second until closed; safe keeps one failing tick from ending the
     * loop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (closed) return
            safe { tick() }
            handler.postDelayed(this, 1_000)
        }
    }

    init {
        // Each media item carries its Slot as the MediaItem tag.
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(next: MediaItem?, reason: Int) {
                // Items whose tag is not a Slot reach transition as null.
                safe { transition(next?.localConfiguration?.tag as? Slot, reason) }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                safe {
                    diagnostic("playback", if (isPlaying) "playing" else "paused_or_waiting", active?.item)
                    if (isPlaying) confirmStart()
                    state()
                    sendStatus(false)
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                safe {
                    diagnostic("playback_state", when (playbackState) {
                        Player.STATE_IDLE -> "idle"
                        Player.STATE_BUFFERING -> "buffering"
                        Player.STATE_READY -> "ready"
                        Player.STATE_ENDED -> "ended"
                        else -> "unknown"
                    }, active?.item)
                    if (playbackState == Player.STATE_ENDED) ended()
                    state()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                safe { failedMedia(error.errorCodeName) }
            }
        })
        handler.post(ticker)
    }

    private val uiIo = Executors.newSingleThreadExecutor()
    /**
     * At most 2 running and 24 queued loads; with the default policy a further submit throws
     * RejectedExecutionException.
     */
    private val imageIo = ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(24))
    private var uiPreferences = JSONObject()
    private var uiNotifications = JSONArray()
    private var uiSavedTexts = JSONArray()
    private var uiHelp = JSONObject()
    private var uiHelpResults = JSONArray()
    private var uiHelpMatchType = "not-found"
    private val uiSectionLoaded = mutableMapOf<String, Long>()
    private val uiSectionBusy = mutableSetOf<String>()
    private var activeUiSection = "home"
    private var playlistOperatorPin = ""
    private var uiPlaylistCounts: Map<String, Int> = emptyMap()
    private val uiDiagnostics = ArrayDeque<JSONObject>()
    /**
     * Access order: iteration starts at the least recently used image.
     */
    private val uiImageCache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {}
    private var uiPublishedImages: Set<String> = emptySet()
    private val uiImagePending = mutableMapOf<String, MutableList<(Bundle) -> Unit>>()

    private fun safe(block: () -> Unit) {
        try { block() } catch (thrown: Exception) { storageFailure(thrown) }
    }

    private fun post(generation: Long, block: () -> Unit) {
        // Work posted for an older attempt is dropped once a newer epoch starts or the coordinator
        // closes, so stale results never reach the shared state.
        handler.post { if (epoch == generation && !closed) safe(block) }
    }

    /**
     * The epoch is bumped under the same lock that session cleanup holds, so a new attempt cannot
     * start between its currency check and clearSession.
     */
    private fun nextEpoch(): Long = synchronized(attemptEpochLock) { ++epoch }

    /**
     * Uses the bound client's clock when there is one, otherwise the device clock.
     */
    private fun now() = api?.nowMillis() ?: System.currentTimeMillis()
    private fun instant() = Instant.ofEpochMilli(now())
    private fun iso() = instant().toString()

    fun uiVisible(visible: Boolean) {
        foregroundUi = visible
        state()
    }

    fun savedOrigin() = "https://player.example"

    fun login(base: String, login: String, password: String) {
        if (auth.bound) {
            message = "Saia da sessão atual antes de trocar o acesso."
            state()
            return
        }
        // The login is trimmed but the password is sent exactly as typed.
        if (login.isBlank() || password.isBlank()) { message = "Informe login e senha."; state(); return }
        bootstrap(savedOrigin(), JSONObject().put("login", login.trim()).put("password", password))
    }

    fun restore(base: String) {
        // A bound session is kept; only an unbound coordinator retries with stored state.
        if (!auth.bound) bootstrap(savedOrigin(), null)
    }

    private fun bootstrap(configuredOrigin: String, credentials: JSONObject?) {
        // When feedback refuses a new attempt, only the UI is refreshed and the running attempt
        // continues.
        if (!loginFeedback.begin(credentials == null)) { state(); return }
        api?.closeEvents()
        // Taking a new epoch here invalidates every pending post and in-flight check of earlier
        // attempts.
        val generation = nextEpoch()
        val attempt = NativeLoginAttempt(credentials != null)
        // Playback and authorization are torn down before any network call, so nothing plays under
        // the old session while this attempt runs.
        player.pause(); player.clearMediaItems(); active = null
        playIntent = false
        startedOperation = false
        auth.revoke(); resetNetworkFlags(); message = loginFeedback.message; state()
        control.execute {
            // Aborts the attempt once it has been superseded or the coordinator closed.
            fun current() {
                // Thrown when superseded; the outer catch posts it under the old generation, where
                // post drops it, so a cancelled attempt shows no error.
                if (closed || epoch != generation) throw CancellationException()
            }

            // Passed to each request so the client can tell whether its response is still wanted.
            fun responseCurrent() = !closed && epoch == generation

            fun stage(name: String) {
                current()
                post(generation) { loginFeedback.advance(name); message = loginFeedback.message; state() }
            }

            var client: Tg09Api? = null
            try {
                current()
                val configuredClient = Tg09Api(configuredOrigin, context)
                client = configuredClient
                credentials?.let {
                    stage("credentials")
                    configuredClient.json("POST", "/api/login", it, callback = ::responseCurrent)
                    // Credentials count as accepted only when the login call actually issued a
                    // session.
                    if (configuredClient.lastLoginIssuedSession) attempt.credentialsAccepted()
                }
                stage("session")
                val session = configuredClient.json("GET", "/api/session", callback = ::responseCurrent).body
                if (!session.optBoolean("authenticated")) throw ProtocolFailure(401, "SESSION_MISSING", "/api/session")
                // The session ids are stored before the attempt records them, so the same values
                // are later sent to logout.
                configuredClient.sessionContext = JSONObject().put("sessionId", session.getString("sessionId"))
                    .put("radioId", session.getString("radioId")).put("deviceId", session.getString("deviceId"))
                // From here on the attempt owns a server session that must be logged out if
                // anything later fails.
                attempt.sessionConfirmed(NativeLoginAttempt.SessionContext(
                    configuredClient.sessionContext.getString("sessionId"),
                    configuredClient.sessionContext.getString("radioId"),
                    configuredClient.sessionContext.getString("deviceId")
                ))
                stage("config")
                val configuredConfig = configuredClient.json("GET", "/api/config", callback = ::responseCurrent).body
                configuredClient.configureMedia(configuredConfig)
                stage("catalog")
                val fetchedCatalog = configuredClient.json("GET", "/api/catalog", callback = ::responseCurrent)
                stage("playlists")
                val selections = configuredClient.json("GET", "/api/player/playlists", callback = ::responseCurrent).body
                val (authoritativeConfig, authoritativeCatalog) = NativeServerPreferences.applySelection(
                    configuredConfig,
                    fetchedCatalog.body,
                    selections
                )
                // A final check so a superseded attempt never queues a bind.
                current()
                post(generation) {
                    try {
                        bind(
                            configuredClient,
                            session,
                            authoritativeConfig,
                            ApiResponse(fetchedCatalog.code, authoritativeCatalog, fetchedCatalog.etag)
                        )
                        loginFeedback.success()
                        state()
                    } catch (thrown: Exception) {
                        // A fresh epoch cancels anything still posted for this attempt, and
                        // cleanup is tied to that epoch instead.
                        val bindingFailureGeneration = nextEpoch()
                        configuredClient.closeEvents()
                        online = false
                        // Invalidates planning work started against the half-bound state.
                        planningGeneration++
                        player.pause(); player.clearMediaItems(); active = null; planned.clear()
                        preparing = 0; auth.revoke(); api = null; cache = null; journal = null; retail = null
                        resetNetworkFlags(); resetUi()
                        failLoginAttempt(thrown, configuredClient, attempt, bindingFailureGeneration)
                    }
                }
            } catch (thrown: Exception) {
                // The client is null if its construction failed, and then there is no session to
                // clean up.
                post(generation) { failLoginAttempt(thrown, client, attempt, generation) }
            }
        }
    }

    private fun failLoginAttempt(error: Exception, client: Tg09Api?, attempt: NativeLoginAttempt, generation: Long) {
        loginFeedback.fail(error)
        loginFeedback.noteSessionCleanup(attempt.cleanupState())
        message = loginFeedback.message
        state()
        // Without a client nothing was sent, so there is nothing to log out.
        if (client == null) return
        control.execute {
            fun current() = !closed && epoch == generation

            val cleanup = attempt.cleanup(
                ::current,
                { owned ->
                    val owner = JSONObject().put("sessionId", owned.sessionId)
                        .put("radioId", owned.radioId).put("deviceId", owned.deviceId)
                    // The owner is sent as a copy with a short timeout, and the call stops
                    // counting once the attempt is superseded.
                    client.json("POST", "/api/logout", cloneJson(owner), timeout = 3_000, callback = ::current)
                        .body.let { NativeLoginAttempt.LogoutReceipt(it.optBoolean("ok"), it.optString("sessionId")) }
                },
                {
                    // Holding the epoch lock keeps a newer attempt from starting while
                    // the session of this still-current attempt is cleared.
                    synchronized(attemptEpochLock) {
                        // A superseded attempt leaves the client session untouched, because a
                        // newer attempt may be using it.
                        if (!current()) false else {
                            client.clearSession(); true
                        }
                    }
                }
            )
            post(generation) { loginFeedback.noteSessionCleanup(cleanup); state() }
        }
    }

}
