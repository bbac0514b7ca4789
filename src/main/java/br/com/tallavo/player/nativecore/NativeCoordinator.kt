/*
 * Drives a media3 ExoPlayer as a radio player bound to a server session. bootstrap logs in and
 * loads session, config, catalog and playlist selections on a background executor. bind turns them
 * into local journal, cache, retail and UI stores, then starts the background loops. A one-second
 * ticker calls tick, which enforces authorization, night presence and shutdown rules, keeps a
 * queue of about three prepared items valid and filled, and schedules event streaming, command
 * polling, acknowledgements, refresh, status and history uploads. Calls, scheduled events and
 * retail spots interrupt or jump the program queue; during a call the program waits in a bookmark.
 * Most background work captures epoch and returns through post, which drops the result once a new
 * login, logout, binding failure or close has advanced epoch, and every visible change ends in
 * state, which hands a Bundle to publish.
 */
package br.com.tallavo.player.nativecore

import android.content.Context
import br.com.tallavo.player.BuildConfig
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The player is controlled directly and observed through the listener registered in init; publish
 * receives every Bundle that state builds, and context supplies private storage, shared
 * preferences and the speech engine.
 */
class NativeCoordinator(
    private val context: Context,
    private val player: ExoPlayer,
    private val publish: (Bundle) -> Unit,
) {
    /**
     * True from the moment flushAcks hands a batch to the receipts executor until that batch posts
     * back, so only one acknowledgement batch runs at a time.
     */
    private var acksBusy = false
    /**
     * Slot of the media item the player is on, set by transition and cleared whenever the queue is
     * cleared; finishActive reports on it.
     */
    private var active: Slot? = null
    /**
     * The bound client: bind is the only place that assigns one, and logout or a failed bind sets
     * it back to null. Posted callbacks compare it by identity with the client they started with
     * and ignore their result when it differs.
     */
    @Volatile private var api: Tg09Api? = null
    private var cache: NativeCache? = null
    /**
     * Playback position in milliseconds of the item that was playing when a call took over;
     * restoreAfterCall seeks back to it only if that item is still first in the bookmark.
     */
    private var callBookmarkPosition = 0L
    /**
     * Whether program playback was wanted when the call started; manualPause clears it so a paused
     * program stays paused after the call.
     */
    private var callBookmarkResume = false
    /**
     * True while the player holds only the call and optional gong slots and the program queue
     * waits in callBookmark; fillQueue, revalidateQueue and the command queue all hold back until
     * it ends.
     */
    private var callMode = false
    /**
     * Incremented by each new call preparation and by abandonCall, resetNetworkFlags and close; a
     * call download or local synthesis compares its own value with it and throws away its result
     * once they differ.
     */
    @Volatile private var callPreparationGeneration = 0L
    /**
     * True from the start of a call preparation until its result is posted; queue filling, event
     * and retail scans and further commands wait meanwhile.
     */
    private var callPreparing = false
    /**
     * Set once by close; checked by post, the ticker and the cancel checks of downloads.
     */
    @Volatile private var closed = false
    private var commandBusy = false
    /**
     * Set when pollCommands is called while a poll is in flight, so the successful poll runs one
     * more.
     */
    private var commandPollAgain = false
    private var connectedEvents = false
    private var diagnosticBusy = false
    /**
     * Same role as commandPollAgain, for diagnostic-request polls.
     */
    private var diagnosticPollAgain = false
    /**
     * Generation counter of the bound session; background jobs record it, and post drops their
     * result once it has moved on.
     */
    @Volatile private var epoch = 0L
    private var historyBusy = false
    private var journal: NativeJournal? = null
    /**
     * These timestamps hold SystemClock.elapsedRealtime milliseconds, so device clock changes do
     * not affect the intervals tick compares them with.
     */
    private var lastAckAttempt = 0L
    private var lastCommandsAt = 0L
    private var lastEvent = 0L
    private var lastHistoryFlush = 0L
    private var lastRefreshAt = 0L
    private var lastStatusAt = 0L
    /**
     * While true, prepared items are still queued but playback does not start by itself;
     * requestPlay clears it.
     */
    private var manualRestartRequired = false
    /**
     * Earliest elapsed time for the next command poll: four seconds after each poll, thirty after
     * a failure while offline.
     */
    private var nextCommandPoll = 0L
    /**
     * Cleared by a transport failure and set again by any proved server answer; decides between
     * network preparation and cache-only playback.
     */
    private var online = false
    /**
     * Set by storageFailure; while it stays true, tick returns after its authorization checks,
     * fillQueue does nothing and canPlay refuses. bind is the only place that clears it.
     */
    private var operationalFault = false
    /**
     * Bumped whenever planned program downloads must be discarded; a finished download whose
     * captured value differs returns without touching preparing or the player.
     */
    @Volatile private var planningGeneration = 0L
    /**
     * The operator's wish for playback, set by requestPlay and cleared by pause, stop, storage
     * failures, shutdown, expired authorization and session changes; prepared items start playing
     * only while it is true.
     */
    private var playIntent = false
    /**
     * Elapsed time until which playlist selection stays unlocked after a successful PIN check,
     * five minutes from that check.
     */
    private var playlistUnlockUntil = 0L
    /**
     * Number of program downloads started by fillQueue that have not yet posted back; it counts
     * toward the three-item target.
     */
    private var preparing = 0
    /**
     * The call item being prepared, kept so abandonCall can report it as not executed.
     */
    private var preparingCall: ProgramItem? = null
    /**
     * While true, fillQueue starts nothing and the cancel checks of program and reserve downloads
     * stop them, leaving the download thread to the call.
     */
    @Volatile private var priorityDownload: Boolean = false
    private var refreshBusy = false
    /**
     * At most one reserve download runs at a time; reserveRetryAt holds back the next one after a
     * cancel or a failure.
     */
    private var reservePreparing = false
    private var reserveRetryAt = 0L
    /**
     * Whether playback was wanted when the shutdown window began; playback resumes by itself only
     * when this is true and no manual restart is required.
     */
    private var resumeAfterShutdown = false
    private var retail: NativeRetail? = null
    /**
     * Number of consecutive event-stream ends; it sets the exponent of the reconnect delay and any
     * received event resets it.
     */
    private var retryAttempt = 0
    private var retryEventsAt = 0L
    /**
     * Shutdown state seen by the previous tick, so tick acts only on the edges of the window.
     */
    private var shutdownWasActive = false
    /**
     * True while the event stream call is running on eventThread; reset when it ends so tick can
     * reconnect.
     */
    private var sseRunning = false
    /**
     * Set by requestPlay and cleared by stop, new logins and session ends; retail and event scans
     * run only after the operator has started operation.
     */
    private var startedOperation = false
    private var statusBusy = false
    /**
     * Incremented on every help search and help reload; a search result is applied only if its
     * revision is still the latest.
     */
    private var uiHelpSearchRevision = 0L
    /**
     * Catalog and config objects, compared by identity, from which uiPublishedImages was last
     * built.
     */
    private var uiImageCatalog: JSONObject? = null
    private var uiImageConfig: JSONObject? = null
    /**
     * Elapsed time until which the shutdown rule is ignored after an administrative override.
     */
    private var uiOverrideUntil = 0L
    /**
     * Catalog object, compared by identity, for which uiPlaylistCounts was computed.
     */
    private var uiPlaylistCatalog: JSONObject? = null
    private var uiPlaylistSaveBusy = false
    /**
     * Counter mixed into the published revision; incremented after each change the UI should pick
     * up.
     */
    private var uiRevision = 0L
    private var uiStore: NativeUiStore? = null
    /**
     * True while a TTS request to the server is in flight; blocks a second one and is published as
     * an active call.
     */
    private var uiTtsRequestBusy = false
    /**
     * Unread notifications count plus the number of notices, from the last notifications load.
     */
    private var uiUnread = 0

    /**
     * post blocks, the ticker and image results all run on the main thread through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * control serves login, login cleanup, refresh, night confirmation, command polls, status,
     * history and logout; each single-thread executor runs its own jobs in submission order.
     */
    private val control = Executors.newSingleThreadExecutor()
    /**
     * Dedicated to the blocking event-stream call.
     */
    private val eventThread = Executors.newSingleThreadExecutor()
    private val callDownloads = Executors.newSingleThreadExecutor()
    private val callRequests = Executors.newSingleThreadExecutor()
    private val receipts = Executors.newSingleThreadExecutor()
    /**
     * One worker ordered by Task.compareTo, so a lower priority number runs first: cache clearing
     * 0, event 1, retail 2, program 10, reserve 30, in submission order within a priority.
     */
    private val downloads = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, PriorityBlockingQueue())
    /**
     * Tie-breaker for tasks of equal priority, giving first-in first-out order.
     */
    private val serial = AtomicLong()
    /**
     * auth receives elapsed realtime, not wall-clock time, as its time source.
     */
    private val auth = NativeAuthorization { SystemClock.elapsedRealtime() }
    private val program = NativeProgram()
    private val loginFeedback = NativeLoginFeedback()
    private val speech = NativeSpeech(context)
    /**
     * Guards epoch increments and the session clearing in login cleanup, so a newer attempt cannot
     * start between the currency check and clearSession.
     */
    private val attemptEpochLock = Any()
    /**
     * Items the cache must keep, rebuilt by protect; volatile because download tasks read it while
     * pruning.
     */
    @Volatile private var protectedItems: List<ProgramItem> = emptyList()
    /**
     * Night-presence state from the session, later replaced by proof and confirmNight; read by
     * nightExpired, nightSuspended and state.
     */
    private var night = JSONObject()
    private var config = JSONObject()
    private var catalog = JSONObject()
    /**
     * Sent with the catalog request on refresh; a 304 answer keeps the current catalog and planned
     * work.
     */
    private var catalogEtag = ""
    /**
     * Claimed commands waiting their turn; processCommandQueue takes one at a time.
     */
    private val commandQueue = ArrayDeque<JSONObject>()
    /**
     * Operator volume in percent before call boost and night cap.
     */
    private var normalVolume = 70
    /**
     * Server default last applied, so refresh overrides normalVolume only when that default
     * changes; -1 before the first bind.
     */
    private var lastDefaultVolume = -1
    /**
     * Items chosen for download but not yet in the player; passed to selection so they are not
     * chosen twice, and kept by protect.
     */
    private val planned = mutableListOf<ProgramItem>()
    /**
     * Program items whose download a call cancelled; fillQueue revalidates and reuses them before
     * choosing new ones.
     */
    private val deferredProgram = ArrayDeque<ProgramItem>()
    /**
     * Physical media key to the elapsed time until which that media is skipped after a preparation
     * or decoder failure.
     */
    private val unavailable = mutableMapOf<String, Long>()
    /**
     * Program slots from the current index on, saved when a call replaces the player queue, and
     * put back by restoreAfterCall.
     */
    private var callBookmark = emptyList<Slot>()
    /**
     * Event key and retail occurrence currently being inserted; while either is set no further
     * event or retail spot is promoted. Each is cleared when its slot finishes or its preparation
     * fails.
     */
    private var promotedEventKey = ""
    private var promotedRetail = ""
    /**
     * Text shown to the operator through state; holds the last outcome of any action.
     */
    private var message = "Entre com o acesso exclusivo da sua unidade."
    /**
     * Reported as foreground or background in status samples.
     */
    private var foregroundUi = true
    /**
     * Status samples collected while offline, capped at 600 with the oldest dropped first.
     */
    private val statusPending = ArrayDeque<JSONObject>()
    /**
     * Last status signature; an unforced status with the same signature is skipped for thirty
     * seconds.
     */
    private var lastSignature = ""

    /**
     * Ticks every second until close; rescheduling comes after safe, so an exception in tick
     * becomes a storage failure without ending the loop.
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
            // The tag carries the Slot built by mediaItem; a null or foreign tag passes null, and
            // the previous active slot is still finished.
            override fun onMediaItemTransition(next: MediaItem?, reason: Int) {
                safe { transition(next?.localConfiguration?.tag as? Slot, reason) }
            }

            // Start confirmation waits for actual playback, so an item skipped before it sounds is
            // not recorded as started.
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
                    // STATE_ENDED arrives after the last queued item finishes; ended then refills
                    // or ends the call.
                    if (playbackState == Player.STATE_ENDED) ended()
                    state()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only the error code name is kept, as the diagnostic code.
                safe { failedMedia(error.errorCodeName) }
            }
        })
        // The first tick is posted right away rather than after a second.
        handler.post(ticker)
    }

    /**
     * uiIo carries UI network requests, help searches and diagnostic reports in order.
     */
    private val uiIo = Executors.newSingleThreadExecutor()
    /**
     * Two image workers with a 24-slot queue; once both run and the queue is full, execute throws
     * RejectedExecutionException, which uiImage answers with empty bundles.
     */
    private val imageIo = ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(24))
    private var uiPreferences = JSONObject()
    private var uiNotifications = JSONArray()
    private var uiSavedTexts = JSONArray()
    private var uiHelp = JSONObject()
    private var uiHelpResults = JSONArray()
    private var uiHelpMatchType = "not-found"
    /**
     * Section name to elapsed time of its last successful load, for the one-minute throttle.
     */
    private val uiSectionLoaded = mutableMapOf<String, Long>()
    private val uiSectionBusy = mutableSetOf<String>()
    private val uiSectionAgain = mutableSetOf<String>()
    private var activeUiSection = "home"
    /**
     * Operator PIN accepted by the last unlock, sent with playlist toggles while the unlock lasts.
     */
    private var playlistOperatorPin = ""
    private var uiPlaylistCounts: Map<String, Int> = emptyMap()
    /**
     * Ring of the latest 160 diagnostic rows; it feeds uiDiagnostics and the error list of
     * diagnostic reports.
     */
    private val uiDiagnostics = ArrayDeque<JSONObject>()
    /**
     * Accessed under its own monitor wherever it is read or changed.
     */
    private val uiImageCache = UiImageCache()
    private var uiPublishedImages: Set<String> = emptySet()
    /**
     * Cache key to callbacks waiting on the same image, so simultaneous requests share one
     * download.
     */
    private val uiImagePending = mutableMapOf<String, MutableList<(Bundle) -> Unit>>()

    /**
     * Any exception inside block is treated as a storage failure, which suspends playback and
     * requires a manual restart.
     */
    private fun safe(block: () -> Unit) {
        try { block() } catch (thrown: Exception) { storageFailure(thrown) }
    }

    /**
     * The epoch check runs when the block executes, not when it is posted, so a result arriving
     * after a new login, logout or close is dropped without running.
     */
    private fun post(generation: Long, block: () -> Unit) {
        handler.post { if (epoch == generation && !closed) safe(block) }
    }

    /**
     * Increment and read happen under the same lock as the login cleanup check.
     */
    private fun nextEpoch(): Long = synchronized(attemptEpochLock) { ++epoch }

    /**
     * Server-aligned clock from the bound client; device time when no client is bound.
     */
    private fun now() = api?.nowMillis() ?: System.currentTimeMillis()
    private fun instant() = Instant.ofEpochMilli(now())
    private fun iso() = instant().toString()

    fun uiVisible(visible: Boolean) {
        foregroundUi = visible
        state()
    }

    /**
     * Origin saved by the last successful bind, or the build default when none was saved.
     */
    fun savedOrigin() = context.getSharedPreferences("native-settings", Context.MODE_PRIVATE)
        .getString("origin", null) ?: BuildConfig.TG09_API_ORIGIN

    /**
     * Refuses while a session is bound, so the operator must log out before switching access; a
     * blank login or password only updates the message.
     */
    fun login(base: String, login: String, password: String) {
        if (auth.bound) {
            message = "Saia da sessão atual antes de trocar o acesso."
            state()
            return
        }
        if (login.isBlank() || password.isBlank()) { message = "Informe login e senha."; state(); return }
        bootstrap(savedOrigin(), JSONObject().put("login", login.trim()).put("password", password))
    }

    /**
     * Resumes without credentials: bootstrap skips the login request and starts from the session
     * check.
     */
    fun restore(base: String) {
        if (!auth.bound) bootstrap(savedOrigin(), null)
    }

    /**
     * Runs the login sequence of session, config, catalog and playlists on the control executor,
     * and binds on the main thread only if the attempt is still current. Any failure ends in
     * failLoginAttempt, which also lets the attempt clean up a session it may have opened.
     */
    private fun bootstrap(configuredOrigin: String, credentials: JSONObject?) {
        // begin is told whether this is a restore; when loginFeedback refuses, only the state is
        // republished.
        if (!loginFeedback.begin(credentials == null)) { state(); return }
        api?.closeEvents()
        // A new epoch makes every earlier attempt fail its current() checks and drops anything it
        // still posts.
        val generation = nextEpoch()
        val attempt = NativeLoginAttempt(credentials != null)
        // Playback and authorization are torn down before any request, so nothing from the
        // previous session plays while the new one is checked.
        player.pause(); player.clearMediaItems(); active = null
        playIntent = false
        startedOperation = false
        auth.revoke(); resetNetworkFlags(); message = loginFeedback.message; state()
        control.execute {
            // Aborts the attempt once it has been superseded or the coordinator closed.
            fun current() {
                if (closed || epoch != generation) throw CancellationException()
            }

            // Passed to the client so it can tell whether a response still belongs to a live
            // attempt.
            fun responseCurrent() = !closed && epoch == generation

            // Each stage first aborts a superseded attempt, then reports progress on the main
            // thread.
            fun stage(name: String) {
                current()
                post(generation) { loginFeedback.advance(name); message = loginFeedback.message; state() }
            }

            // Declared outside the try so the catch can hand the client to cleanup once it exists.
            var client: Tg09Api? = null
            try {
                current()
                val configuredClient = Tg09Api(configuredOrigin, context)
                client = configuredClient
                credentials?.let {
                    stage("credentials")
                    configuredClient.json("POST", "/api/login", it, responseCurrent = ::responseCurrent)
                    // lastLoginIssuedSession is recorded on the attempt as accepted credentials.
                    if (configuredClient.lastLoginIssuedSession) attempt.credentialsAccepted()
                }
                stage("session")
                val session = configuredClient.json("GET", "/api/session", responseCurrent = ::responseCurrent).body
                // A session that is not authenticated becomes a 401 failure, handled by the catch
                // below.
                if (!session.optBoolean("authenticated")) throw ProtocolFailure(401, "SESSION_MISSING", "/api/session")
                // getString throws JSONException when a field is missing, which also fails the
                // attempt.
                configuredClient.sessionContext = JSONObject().put("sessionId", session.getString("sessionId"))
                    .put("radioId", session.getString("radioId")).put("deviceId", session.getString("deviceId"))
                attempt.sessionConfirmed(NativeLoginAttempt.SessionContext(
                    configuredClient.sessionContext.getString("sessionId"),
                    configuredClient.sessionContext.getString("radioId"),
                    configuredClient.sessionContext.getString("deviceId")
                ))
                stage("config")
                val fetchedConfig = configuredClient.json("GET", "/api/config", responseCurrent = ::responseCurrent).body
                // Media settings come from this config before the catalog and playlists are
                // fetched.
                configuredClient.configureMedia(fetchedConfig)
                stage("catalog")
                val fetchedCatalog = configuredClient.json("GET", "/api/catalog", responseCurrent = ::responseCurrent)
                stage("playlists")
                val selections = configuredClient.json("GET", "/api/player/playlists", responseCurrent = ::responseCurrent).body
                // Server playlist selections are merged into config and catalog before anything is
                // bound.
                val (authoritativeConfig, authoritativeCatalog) = NativeServerPreferences.applySelection(
                    fetchedConfig,
                    fetchedCatalog.body,
                    selections
                )
                // Last currency check on this thread; post repeats it on the main thread.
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
                        // bind threw after api, cache and stores may have been set, so everything
                        // bind touches is reset under a fresh epoch, which also drops any later
                        // posts of this attempt.
                        val bindingFailureGeneration = nextEpoch()
                        configuredClient.closeEvents()
                        online = false
                        planningGeneration++
                        player.pause(); player.clearMediaItems(); active = null; planned.clear()
                        preparing = 0; auth.revoke(); api = null; cache = null; journal = null; retail = null
                        resetNetworkFlags(); resetUi()
                        failLoginAttempt(thrown, configuredClient, attempt, bindingFailureGeneration)
                    }
                }
            } catch (thrown: Exception) {
                // CancellationException from current() lands here too; when it came from a newer
                // epoch or close, post drops the block, so only failures of a still-current
                // attempt are reported.
                post(generation) { failLoginAttempt(thrown, client, attempt, generation) }
            }
        }
    }

    /**
     * Reports the failure first; then, on the control executor, the attempt decides whether to log
     * out and whether to clear the client's session, with currency checked through current() and
     * the result posted back under the same generation.
     */
    private fun failLoginAttempt(error: Exception, client: Tg09Api?, attempt: NativeLoginAttempt, generation: Long) {
        loginFeedback.fail(error)
        loginFeedback.noteSessionCleanup(attempt.cleanupState())
        message = loginFeedback.message
        state()
        if (client == null) return
        control.execute {
            fun current() = !closed && epoch == generation

            val cleanup = attempt.cleanup(
                ::current,
                { owned ->
                    val owner = JSONObject().put("sessionId", owned.sessionId)
                        .put("radioId", owned.radioId).put("deviceId", owned.deviceId)
                    // Logout gets a three-second read timeout and uses the session identifiers of
                    // the owned session passed by cleanup.
                    client.json("POST", "/api/logout", cloneJson(owner), readTimeout = 3_000, responseCurrent = ::current)
                        .body.let { NativeLoginAttempt.LogoutReceipt(it.optBoolean("ok"), it.optString("sessionId")) }
                },
                {
                    // Holding the epoch lock keeps a newer attempt from starting while
                    // the session of this still-current attempt is cleared.
                    synchronized(attemptEpochLock) {
                        if (!current()) false else {
                            client.clearSession(); true
                        }
                    }
                }
            )
            // Dropped if another attempt started meanwhile.
            post(generation) { loginFeedback.noteSessionCleanup(cleanup); state() }
        }
    }

    /**
     * Clears every in-flight flag so the next session can start its own loops; old results are
     * dropped by the epoch check, not by these flags. The call generation increment makes any
     * pending call stale.
     */
    private fun resetNetworkFlags() {
        sseRunning = false; statusBusy = false; refreshBusy = false; historyBusy = false
        commandBusy = false; acksBusy = false; connectedEvents = false
        callPreparing = false; preparingCall = null; callPreparationGeneration += 1
        priorityDownload = false
        reservePreparing = false; reserveRetryAt = 0
        preparing = 0; planned.clear(); deferredProgram.clear(); commandQueue.clear()
    }

    /**
     * Wires the confirmed session into local state: authorization, client, config, catalog and
     * program first, then the per-operation stores, then the background loops. An exception here,
     * such as the retail check failing, propagates to the bootstrap post, which undoes the
     * binding.
     */
    private fun bind(client: Tg09Api, body: JSONObject, authoritativeConfig: JSONObject, catalogResponse: ApiResponse) {
        // Epoch of this binding, captured for the cache-grant callback.
        val generation = epoch
        auth.bind(body, client.nowMillis())
        api = client
        client.sessionContext = cloneJson(auth.context)
        // Grants pushed by the client are applied only while this epoch and this client are still
        // the bound ones.
        client.onCacheGrant = { grant -> post(generation) { if (api === client) acceptGrant(grant) } }
        night = body.optJSONObject("nightPresence") ?: JSONObject()
        config = authoritativeConfig
        catalog = catalogResponse.body
        catalogEtag = catalogResponse.etag
        program.apply(config, catalog)
        // A missing player section or field gives 70 percent.
        normalVolume = config.optJSONObject("player")?.optInt("defaultVolumePercent", 70) ?: 70
        lastDefaultVolume = normalVolume
        // Local stores are keyed by a SHA-256 of origin, radio and device, so a later session of
        // the same operation reopens the same journal and retail files, while another radio or
        // device gets its own.
        val operation = "${client.origin}|${auth.context.optString("radioId")}|${auth.context.optString("deviceId")}"
        val key = sha256(operation.toByteArray())
        val storageRoot = java.io.File(context.filesDir, "native-journals").apply { mkdirs() }
        journal = NativeJournal(java.io.File(storageRoot, "$key.operations.json"))
        // The cache key also carries session and namespace, and the cache receives
        // auth.permitsLocal as its check.
        cache = NativeCache(
            context,
            client,
            "$operation|${auth.context.optString("sessionId")}|${auth.namespace}",
        ) { auth.permitsLocal() }
        // Retail hands its records to recordRetail and reports storage problems through
        // storageFailure.
        retail = NativeRetail(
            java.io.File(storageRoot, "$key.retail.json"),
            cloneJson(auth.context),
            { now() },
            { entry -> recordRetail(entry) },
        ) { storageFailure(NativeStorageFailure()) }
        bindUi(java.io.File(storageRoot, "$key.ui.json"))
        // check throws IllegalStateException when retail state cannot be initialized.
        check(retail?.initialize() == true)
        online = true; operationalFault = false; manualRestartRequired = false
        // Refresh is counted from now, while zero status and history times make the next checks of
        // both due at once.
        lastRefreshAt = SystemClock.elapsedRealtime(); lastStatusAt = 0; lastHistoryFlush = 0
        retryEventsAt = 0
        cache?.setReserve(program.safetyMedia())
        message = "Sessão validada. Preparando próximas faixas; toque em Play para iniciar."
        // The origin is saved only after the stores are set up, so a login that fails earlier
        // never replaces it.
        context.getSharedPreferences("native-settings", Context.MODE_PRIVATE)
            .edit()
            .putString("origin", client.origin)
            .apply()
        // Volume and queue come before the network loops, so preparation starts while the event
        // stream connects.
        applyVolume(); fillQueue(); startEvents(); pollCommands(); flushHistory(); state()
        loadUiSection("notifications")
    }

    /**
     * With an empty player, the first prepared item starts playback from its download callback,
     * since playIntent is now true; an ended queue is rewound and prepared again.
     */
    fun requestPlay() {
        if (!canPlay()) {
            state()
            return
        }
        manualRestartRequired = false
        playIntent = true
        startedOperation = true
        if (player.mediaItemCount == 0) {
            fillQueue()
            message = "Preparando áudio autorizado…"
        } else {
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekToDefaultPosition()
                player.prepare()
            }
            player.play()
        }
        state(); sendStatus(true)
    }

    /**
     * Checks in order and stops at the first that fails, leaving its reason in message; an expired
     * authorization also starts a refresh and an expired night deadline ends the session.
     */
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

    /**
     * Clearing callBookmarkResume keeps the program paused after a call that is playing now;
     * pending retail spots are dropped as interrupted.
     */
    fun manualPause() {
        playIntent = false; player.pause(); callBookmarkResume = false
        message = "Pausa manual"; retail?.dropPending("interrupted"); state(); sendStatus(true)
    }

    /**
     * The active slot is reported as interrupted before the player stops, and the planning
     * generation bump discards downloads still running; afterwards only requestPlay starts
     * playback again.
     */
    fun stop() {
        speech.cancel(); playIntent = false; startedOperation = false; player.pause()
        finishActive("Interrompido"); abandonCall(); player.stop(); player.clearMediaItems()
        active = null; planningGeneration += 1; preparing = 0; planned.clear(); deferredProgram.clear()
        manualRestartRequired = true; retail?.dropPending("interrupted")
        message = "Parado pelo operador. Toque em Play para reiniciar."; protect(); state(); sendStatus(true)
    }

    /**
     * Skips ahead only with the prevNext feature and outside calls; with nothing queued, the queue
     * is cleared and refilled.
     */
    fun next() {
        if (!program.feature("prevNext") || callMode || !canPlay()) return
        finishActive("Interrompido")
        if (player.hasNextMediaItem()) player.seekToNextMediaItem()
        else { active = null; player.clearMediaItems(); fillQueue() }
        if (playIntent) player.play()
    }

    /**
     * Clamped to 0..100; applyVolume then adds the call boost and night cap.
     */
    fun setVolume(value: Int) {
        if (!program.feature("volume")) return
        normalVolume = value.coerceIn(0, 100); applyVolume(); state(); sendStatus(true)
    }

    /**
     * Requires a bound online session; the confirmation is followed by a fresh cache grant, and
     * acceptGrant ends the session if that grant no longer matches.
     */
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
                val result = client.json("POST", "/api/player/night-presence/confirm")
                val grant = client.json("GET", "/api/player/cache-session")
                post(generation) {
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

    /**
     * Tears down playback and local state on the main thread first, then clears the disposed cache
     * through the download queue and notifies the server on the control executor, ignoring any
     * failure there.
     */
    private fun endSession(reason: String, notifyServer: Boolean) {
        val client = api
        // Snapshot taken before revoke, since the logout request needs the session id.
        val sessionSnapshot = cloneJson(auth.context)
        client?.closeEvents()
        speech.cancel()
        player.pause()
        // runCatching lets the teardown continue even if recording the interrupted items fails.
        runCatching {
            finishActive("Interrompido")
            abandonCall()
            retail?.cancel("session_ended")
        }
        // The new epoch drops every result still posted by the old session's background work.
        nextEpoch()
        planningGeneration += 1
        playIntent = false
        startedOperation = false
        // Cleared before the player stops, so the transition it reports does not report or refill
        // under the new epoch while the session is still bound.
        active = null
        player.stop()
        player.clearMediaItems()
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
        // Priority 0 puts the cache clearing ahead of queued program, retail, event and reserve
        // downloads.
        download(0) { disposedCache?.clear() }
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

    /**
     * Runs every second: checks night presence and authorization, handles shutdown edges, keeps
     * the queue valid and filled, runs retail and event scans, and schedules the network loops by
     * elapsed time. An unbound coordinator does nothing, and a storage fault returns after the
     * authorization checks.
     */
    private fun tick() {
        if (!auth.bound) return
        if (nightExpired()) {
            endSession("Sem confirmação noturna: entre novamente para continuar.", notifyServer = true)
            return
        }
        // Expired local authorization empties the player and planning and requires a manual
        // restart; a refresh starts at most every thirty seconds until a new grant arrives.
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
            if (SystemClock.elapsedRealtime() - lastRefreshAt > 30_000L) refresh()
            state()
            return
        }
        if (operationalFault) return

        val shutdown = shutdownActive()
        // Entering the shutdown window: the wish to play is saved and the queue emptied;
        // manualRestartAfter defaults to true when absent.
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
        // Leaving the window resumes playback only when no manual restart is required and playback
        // was wanted when it began.
        if (!shutdown && shutdownWasActive) {
            message = if (manualRestartRequired) "Horário liberado. Toque em Play para reiniciar." else "Horário liberado."
            if (!manualRestartRequired && resumeAfterShutdown) requestPlay()
        }
        shutdownWasActive = shutdown
        applyVolume()
        if (!shutdown) {
            revalidateQueue()
            retail?.reconcile(campaigns())
            // Retail and events are scanned only during wanted playback outside calls; with no
            // playback wanted, pending retail is dropped.
            if (startedOperation && playIntent && !callMode && !callPreparing) {
                retail?.scan(campaigns())
                scanEvents()
                promoteRetail()
            } else if (!playIntent) {
                retail?.dropPending("interrupted")
            }
            // With a limit, a music track ends at that many seconds; for example a limit of 90
            // finishes it as executed once the position reaches 90000 ms.
            val partialLimit = partialMusicLimit()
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
        // Commands are polled when the event stream is down, silent for a minute, or 330 seconds
        // after the last poll, but never before nextCommandPoll.
        if ((!connectedEvents || nowElapsed - lastEvent > 60_000L ||
                nowElapsed - lastCommandsAt >= 330_000L) &&
            nowElapsed >= nextCommandPoll
        ) pollCommands()
        if (online && nowElapsed - lastAckAttempt >= 30_000L) flushAcks()
        // Refresh runs every five minutes online and every thirty seconds offline.
        val refreshInterval = if (online) 5L * 60_000L else 30_000L
        if (nowElapsed - lastRefreshAt >= refreshInterval) refresh()
        sendStatus(false)
        if (nowElapsed - lastHistoryFlush > 120_000L) flushHistory()
        state()
    }

    private fun operationRule(name: String): JSONObject? =
        config.optJSONObject("operationRules")?.optJSONObject(name)

    /**
     * A rule applies only when enabled, with at least one weekday, and eligible now in the program
     * time zone.
     */
    private fun activeRule(rule: JSONObject?): Boolean =
        rule != null && rule.optBoolean("enabled") && rule.optJSONArray("weekdays")?.length()?.let { it > 0 } == true &&
            NativeSchedule.eligible(rule, instant(), program.zone)

    private fun shutdownActive(): Boolean =
        SystemClock.elapsedRealtime() >= uiOverrideUntil && activeRule(operationRule("shutdown"))

    /**
     * The server can suspend the night check through the night state, the config or its radio
     * section.
     */
    private fun nightSuspended(): Boolean = night.optBoolean("suspended") ||
        config.optBoolean("suspendAutomaticShutdown") ||
        config.optJSONObject("radio")?.optBoolean("suspendAutomaticShutdown") == true

    /**
     * A missing or unparsable deadline becomes Long.MAX_VALUE, so without one the session never
     * expires; a confirmed night never expires.
     */
    private fun nightExpired(): Boolean = !nightSuspended() &&
        runCatching { Instant.parse(night.optString("deadlineAt")).toEpochMilli() }
            .getOrDefault(Long.MAX_VALUE).let { !night.optBoolean("confirmed") && now() >= it }

    private fun applyVolume() {
        val volumeRule = operationRule("volume")
        // The cap defaults to 25 percent when the active rule omits it; without an active rule
        // there is no cap.
        val nightLimit = if (activeRule(volumeRule)) volumeRule!!.optInt("volumeCapPercent", 25) else 100
        // Calls are 40 percent louder with a floor of 15; for example 50 becomes 70 and 5 becomes
        // 15, before the night cap applies.
        val callVolume = if (callMode) (normalVolume * 1.4).toInt().coerceAtLeast(15).coerceAtMost(100) else normalVolume
        player.volume = callVolume.coerceAtMost(nightLimit).coerceIn(0, 100) / 100f
    }

    // Seconds of each music track to play while the partial-music schedule applies; 0 plays tracks in full.
    private fun partialMusicLimit(): Int {
        val schedule = config.optJSONObject("player")?.optJSONObject("partialMusicSchedule") ?: return 0
        if (!schedule.optBoolean("enabled")) return 0
        val parts = NativeSchedule.parts(instant(), program.zone)
        val days = schedule.optJSONArray("days")
        // A missing or empty days list allows every weekday.
        if (days != null && days.length() > 0 && (0 until days.length()).none { days.optInt(it, -1) == parts.weekday }) return 0
        val start = NativeSchedule.minutes(schedule.optString("start", "00:00"), 0) ?: return 0
        val end = NativeSchedule.minutes(schedule.optString("end", "23:59"), 23 * 60 + 59) ?: return 0
        // A start after the end wraps: with start 1320 and end 120, minutes at or after 1320 and
        // at or before 120 are inside.
        val inWindow = if (start <= end) parts.minute in start..end else parts.minute >= start || parts.minute <= end
        if (!inWindow) return 0
        return schedule.optInt("seconds", 0)
    }

    private companion object {
        /**
         * How long a media item stays out of selection after its preparation failed.
         */
        const val LOCAL_PREPARE_TTL_MS = 60_000L
    }

    /**
     * Decides whether an item may be queued or keep playing: authorization and command timeliness,
     * the offline cache policy, then by kind. Retail goes through the retail store, gongs and
     * calls pass, events pass only while their catalog event still matches, and other media only
     * while the catalog entry is unchanged and eligible. alreadyAudible lets an active music track
     * already started finish after its window closes.
     */
    private fun valid(item: ProgramItem, alreadyAudible: Boolean = false): Boolean {
        if (!auth.permitsLocal() || !NativeCommandPolicy.itemTimely(item, now())) return false
        // Catalogs with playlist selection use the reserve-aware policy; others fall back to
        // offlineStartAllowed.
        if (catalog.has("safetyPlaylistId") || catalog.has("selectedPlaylistIds")) {
            if (!NativeOfflinePolicy.mayStartReserved(
                    config.optJSONObject("player")?.optString("cachePolicy", "all_audio") ?: "all_audio",
                    item,
                    online,
                    catalog.optString("safetyPlaylistId"),
                    program.safetyMedia().isNotEmpty(),
                    alreadyAudible,
                )
            ) return false
        } else if (!offlineStartAllowed(item.type, alreadyAudible)) return false
        if (item.occurrenceId.isNotBlank()) return retail?.mediaAllowed(item.raw, campaigns(), now()) == true
        if (item.type in setOf("gong", "call")) return true
        if (item.eventKey.isNotBlank()) {
            return catalog.optJSONArray("events")?.objects()?.any { event ->
                event.optString("id") == item.raw.optString("eventId") &&
                    NativeSchedule.eligible(event, instant(), event.optString("programmingTimeZone").ifBlank { program.zone }) &&
                    event.optJSONObject("media")?.optString("src") == item.src
            } == true
        }
        val media = program.allMedia().firstOrNull { it.optString("id") == item.id } ?: return false
        val unchanged = media.optString("src") == item.src && media.optString("sha256") == item.raw.optString("sha256") && listOf("assetVersion", "assetSha256", "assetSize").all { media.optString(it) == item.raw.optString(it) }
        // Program eligibility is checked in offline mode when not online.
        return unchanged && ((alreadyAudible && item.type == "music" && media.optBoolean("active", true)) || program.eligible(media, instant(), !online))
    }

    private fun offlineStartAllowed(type: String, alreadyAudible: Boolean = false): Boolean =
        NativeOfflinePolicy.mayStart(config.optJSONObject("player")?.optString("cachePolicy", "all_audio") ?: "all_audio", type, online, alreadyAudible)

    /**
     * Items without a Slot tag are skipped.
     */
    private fun slots(): List<Slot> =
        (0 until player.mediaItemCount).mapNotNull { (player.getMediaItemAt(it).localConfiguration?.tag as? Slot) }

    /**
     * Collects what cache pruning must keep: queued and bookmarked slots, planned and deferred
     * items. Called after each change to those lists.
     */
    private fun protect() {
        protectedItems = (slots() + callBookmark).map { it.item } + planned + deferredProgram
    }

    /**
     * Moves planned program items into deferredProgram, never adding the same object twice, and
     * discards their running downloads so the call gets the download thread; calls, gongs, retail
     * and events stay planned.
     */
    private fun deferProgramPreparation() {
        planned.filterTo(deferredProgram) { item ->
            item.type !in setOf("call", "gong", "retail_media", "event") &&
                item.eventKey.isBlank() &&
                deferredProgram.none { it === item }
        }
        planningGeneration += 1
        preparing = 0
        planned.clear()
    }

    /**
     * Skips media still in its failure window; offline, only cached media counts as available.
     */
    private fun availableMedia(media: JSONObject): Boolean {
        if ((unavailable[NativeProgram.physicalKey(media)] ?: 0L) > SystemClock.elapsedRealtime()) return false
        return online || cache?.cached(ProgramItem(media)) != null
    }

    /**
     * Keeps about three items ahead: queued items plus running downloads count against the target,
     * and each missing one is chosen, planned and downloaded at priority 10. Each result is
     * validated again on the main thread before it joins the player queue.
     */
    private fun fillQueue() {
        if (!auth.bound || !auth.permitsLocal() || callMode || callPreparing || shutdownActive() || priorityDownload || operationalFault) return
        val media = cache ?: return
        // Items before the current one have already played and are removed, so mediaItemCount
        // counts only the current and upcoming items.
        if (player.currentMediaItemIndex > 0 && player.currentMediaItemIndex < player.mediaItemCount) player.removeMediaItems(0, player.currentMediaItemIndex)
        // For example one queued item and one running download leave one item to choose.
        val needed = (3 - player.mediaItemCount - preparing).coerceAtLeast(0)
        val batch = mutableListOf<ProgramItem>()
        repeat(needed) {
            var item: ProgramItem? = null
            // Deferred items no longer valid are dropped while looking for one.
            while (deferredProgram.isNotEmpty() && item == null) {
                val deferred = deferredProgram.removeFirst()
                if (valid(deferred)) item = deferred
            }
            // Queued and planned items are excluded from selection; when nothing is available,
            // this turn of the batch stays empty.
            item = item ?: program.nextForConnection(
                instant(),
                slots().map { it.item } + planned,
                online,
            ) { availableMedia(it) } ?: return@repeat
            diagnostic("selected", if (item.type == "music") program.lastMusicDecision else "program_sequence", item)
            preparing += 1
            planned += item
            batch += item
        }
        if (batch.isEmpty()) return
        protect()
        val currentEpoch = epoch
        val currentPlanningGeneration = planningGeneration
        batch.forEach { item ->
        download(10) {
            try {
                // Pruning happens before each download, with the protected list of that moment.
                media.prune(protectedItems)
                val file = media.prepare(item) {
                    // The download stops when a call takes priority, on close, on a new epoch or
                    // when planning was discarded.
                    priorityDownload || closed || epoch != currentEpoch || currentPlanningGeneration != planningGeneration
                }
                post(currentEpoch) {
                    // Discarding planning already reset preparing and planned, so the late result
                    // is ignored.
                    if (currentPlanningGeneration != planningGeneration) return@post
                    preparing = (preparing - 1).coerceAtLeast(0)
                    planned.remove(item)
                    // The item is checked again because time or authorization may have changed
                    // during the download; during a call the queue is left untouched.
                    if (valid(item) && !callMode) {
                        diagnostic("queued", "prepared", item)
                        player.addMediaItem(mediaItem(Slot(item, file)))
                        if (player.playbackState in setOf(Player.STATE_IDLE, Player.STATE_ENDED)) player.prepare()
                        if (playIntent && !manualRestartRequired && !shutdownActive()) player.play()
                        message = if (playIntent) "Programação nativa em execução" else "Pronto. Toque em Play para iniciar."
                    }
                    protect()
                    state()
                }
            } catch (error: Exception) {
                post(currentEpoch) {
                    if (currentPlanningGeneration != planningGeneration) return@post
                    preparing = (preparing - 1).coerceAtLeast(0)
                    planned.remove(item)
                    protect()
                    // A cancelled download marks nothing unavailable; other failures keep the
                    // media out for LOCAL_PREPARE_TTL_MS.
                    if (error !is CancellationException) {
                        unavailable[NativeProgram.physicalKey(item.raw)] = SystemClock.elapsedRealtime() + LOCAL_PREPARE_TTL_MS
                        diagnostic(
                            "prepare_failed",
                            when (error) {
                                is ProtocolFailure -> "http_${error.status}"
                                is TransportFailure -> "network_unavailable"
                                is NativeStorageFailure -> "private_storage"
                                else -> "invalid_media"
                            },
                            item,
                        )
                        handleFailure(error, false)
                        message = if (online) "Não foi possível preparar um áudio; buscando a próxima opção." else "Sem comunicação: usando as mídias já preparadas."
                    }
                    state()
                }
            }
        }
        }
    }

    /**
     * mediaId is the slot token, so two slots of the same media stay distinct items, and the tag
     * gives the listener the slot back.
     */
    private fun mediaItem(slot: Slot): MediaItem =
        MediaItem.Builder()
            .setMediaId(slot.token)
            .setUri(Uri.fromFile(slot.file))
            .setTag(slot)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(slot.item.title)
                    .setArtist(slot.item.raw.optString("artist", "Sonora"))
                    .setAlbumTitle(slot.item.playbackPlaylist.ifBlank { "Sonora FM" })
                    .build(),
            )
            .build()

    /**
     * Downloads reserve media one item at a time and only while everything else is idle: online,
     * no call, no program downloads and at least three items queued. A cancel retries after three
     * seconds, a failure after sixty.
     */
    private fun prepareReserve() {
        if (
            !online || !auth.permitsLocal() || operationalFault || reservePreparing ||
            priorityDownload || callMode || callPreparing || preparing > 0 ||
            player.mediaItemCount < 3 || SystemClock.elapsedRealtime() < reserveRetryAt
        ) return
        val media = cache ?: return
        // The reserve is the first ten safety items, registered with the cache before each check.
        val reserve = program.safetyMedia().take(10)
        media.setReserve(reserve)
        // Stops once every reserve item is cached.
        val item = reserve.firstOrNull { media.cached(it) == null } ?: return
        reservePreparing = true
        val currentEpoch = epoch
        val catalogSnapshot = catalog
        download(30) {
            try {
                // A catalog change, compared by identity, or lost authorization also cancels the
                // download.
                media.prepare(item) { closed || epoch != currentEpoch || priorityDownload || catalog !== catalogSnapshot || !auth.permitsLocal() }
                post(currentEpoch) {
                    reservePreparing = false
                    if (catalog === catalogSnapshot) media.setReserve(reserve)
                }
            } catch (error: Exception) {
                post(currentEpoch) {
                    reservePreparing = false
                    reserveRetryAt = SystemClock.elapsedRealtime() + if (error is CancellationException) 3_000L else 60_000L
                    if (error !is CancellationException) {
                        diagnostic("reserve_prepare_failed", if (error is ProtocolFailure) "http_${error.status}" else "network_unavailable", item)
                    }
                }
            }
        }
    }

    private fun transition(next: Slot?, reason: Int) {
        // Equal tokens mean the same slot, so repeated callbacks do nothing.
        if (next?.token == active?.token) return
        diagnostic(
            "transition",
            when (reason) {
                Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "auto"
                Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "seek"
                Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED -> "playlist_changed"
                Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> "repeat"
                else -> "unknown"
            },
            next?.item,
        )
        // A slot saved in the call bookmark is not finished when the call replaces it, so it can
        // resume later.
        active?.takeIf { it.token !in callBookmark.map(Slot::token) }?.let {
            // Automatic advance counts as executed; every other reason as interrupted.
            if (!it.finished) finishSlot(
                it,
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) "Executado" else "Interrompido",
            )
        }
        active = next
        // An item that became invalid is recorded as unavailable and skipped on a later
        // main-thread turn, only if it is still the active slot by then.
        if (next != null && !valid(next.item)) {
            finishSlot(next, "Indisponível")
            handler.post {
                safe {
                    if (active?.token != next.token) return@safe
                    if (callMode) restoreAfterCall()
                    else if (player.hasNextMediaItem()) player.seekToNextMediaItem()
                    else {
                        player.pause()
                        active = null
                        player.clearMediaItems()
                        fillQueue()
                    }
                }
            }
            return
        }
        confirmStart()
        protect()
        state()
        sendStatus(true)
        fillQueue()
    }

    /**
     * Stamps startedAt once, only while actually playing and still valid. Program media is
     * reported to program; a retail occurrence the store cannot mark as started suspends playback
     * as a storage failure.
     */
    private fun confirmStart() {
        val slot = active ?: return
        if (!player.isPlaying || slot.startedAt.isNotBlank() || !valid(slot.item)) return
        slot.startedAt = iso()
        if (slot.item.type !in setOf("gong", "call", "event", "instant_call", "retail_media")) {
            program.noteStarted(slot.item)
        }
        if (slot.item.occurrenceId.isNotBlank() && retail?.started(slot.item.occurrenceId) != true) {
            storageFailure(NativeStorageFailure())
            return
        }
        diagnostic("started", slot.item.type, slot.item)
    }

    private fun finishActive(status: String) { active?.let { finishSlot(it, status) } }

    /**
     * Reports a slot once. Gongs record only a diagnostic. Executed needs both the executed status
     * and a start time; retail occurrences are completed in the retail store, other items go to
     * history with the slot token as event id, and an executed status without a start is recorded
     * as unavailable. Command and TTS outcomes are journaled and acknowledged, promotions released
     * and local speech files deleted.
     */
    private fun finishSlot(slot: Slot, status: String) {
        if (slot.finished) return
        slot.finished = true
        diagnostic("finished", status, slot.item)
        if (slot.item.type == "gong") return
        val executed = status == "Executado" && slot.startedAt.isNotBlank()
        if (slot.item.occurrenceId.isNotBlank()) {
            retail?.complete(slot.item.occurrenceId, executed, if (executed) "completed" else "interrupted")
        } else {
            recordHistory(slot.item, if (status == "Executado" && !executed) "Indisponível" else status, slot.token)
        }
        if (slot.item.commandId.isNotBlank()) journal?.finishCommand(slot.item.commandId, executed)
        slot.item.raw.optString("ttsCallId").takeIf(String::isNotBlank)?.let { journal?.finishTts(it, executed) }
        flushAcks()
        if (slot.item.eventKey == promotedEventKey) promotedEventKey = ""
        if (slot.item.occurrenceId == promotedRetail) promotedRetail = ""
        if (slot.file.parentFile?.name == "native-speech") slot.file.delete()
    }

    /**
     * Called only after the last queued item ends, so the queue is rebuilt from scratch unless a
     * call was playing.
     */
    private fun ended() {
        if (!auth.bound) return
        finishActive("Executado")
        if (callMode) { restoreAfterCall(); return }
        active = null
        player.clearMediaItems()
        fillQueue()
        state()
    }

    /**
     * The failed slot is recorded as an error; in a call the program is restored, otherwise the
     * next item plays or the queue is refilled.
     */
    private fun failedMedia(code: String) {
        diagnostic("decoder_error", code)
        finishActive("Erro")
        if (callMode) {
            restoreAfterCall(); return
        }
        // Keep the failed media out of rotation for a minute.
        active?.item?.let { unavailable[NativeProgram.physicalKey(it.raw)] = SystemClock.elapsedRealtime() + 60_000L }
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

    /**
     * Removes every queued slot that is no longer valid; the current slot may keep playing if it
     * had already started. Removing the current one records it as interrupted and pauses. An
     * emptied queue is refilled, otherwise playback resumes if wanted.
     */
    private fun revalidateQueue() {
        if (callMode) return
        // Walk backwards so removals don't shift the indices still to visit.
        for (index in player.mediaItemCount - 1 downTo 0) {
            val slot = player.getMediaItemAt(index).localConfiguration?.tag as? Slot ?: continue
            if (!valid(slot.item, index == player.currentMediaItemIndex && slot.startedAt.isNotBlank())) {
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

    private fun maybePlay() {
        if (playIntent && !manualRestartRequired && !shutdownActive() && player.playbackState != Player.STATE_IDLE) player.play()
    }

    /**
     * Appends to the journal and local UI history, then tries to upload; eventId defaults to a
     * random UUID.
     */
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

    /**
     * Turns a retail record into a history row; the event id joins occurrence and state, so
     * occurrence o1 executed gives o1:executed and each state change becomes a separate row.
     */
    private fun recordRetail(entry: JSONObject) {
        // Any state other than executed or not_executed is recorded as pending.
        val state = entry.optString("state").takeIf { it in setOf("executed", "not_executed") }
            ?: "pending"
        // playedAt uses completedAt for final states, falling back to recordedAt; pending rows use
        // recordedAt.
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
        // These optional fields are copied only when present.
        listOf(
            "campaignId", "campaignName", "occurrenceId", "scheduledDate", "scheduledTime",
            "programmingTimeZone", "scheduledAt", "actualAt", "completedAt", "reason"
        ).forEach { key -> if (entry.has(key)) normalized.put(key, entry.get(key)) }
        journal?.append(normalized)
        rememberUiHistory(normalized)
    }

    private fun campaigns(): JSONArray = catalog.optJSONArray("retailMedia") ?: JSONArray()

    /**
     * Inserts at most one due retail spot at a time: marks it promoted and planned, downloads it
     * at priority 2, then claims it only if it is still the next due occurrence. A spot no longer
     * allowed, or whose download failed, is completed as not executed.
     */
    private fun promoteRetail() {
        if (promotedRetail.isNotBlank() || promotedEventKey.isNotBlank() || callMode || callPreparing) return
        val currentRetail = retail ?: return
        val pending = currentRetail.peek(campaigns()) ?: return
        val campaign = campaigns().objects().firstOrNull { it.optString("id") == pending.optString("campaignId") }
            ?: return
        val media = campaign.optJSONObject("media") ?: return
        val currentCache = cache ?: return
        val currentEpoch = epoch
        val occurrenceId = pending.getString("occurrenceId")
        promotedRetail = occurrenceId
        planned.add(ProgramItem(media))
        protect()
        download(2) {
            try {
                check(offlineStartAllowed("retail_media")) { "Retail unavailable under offline policy" }
                // Offline only a cached copy can be used; a missing one fails like a download
                // error.
                val file = if (!online) currentCache.cached(ProgramItem(media)) ?: error("Retail unavailable offline") else currentCache.prepare(ProgramItem(media))
                post(currentEpoch) {
                    planned.removeAll { it.id == media.optString("id") }
                    protect()
                    // Claim only if the occurrence is still the next one due.
                    val authoritative = currentRetail.peek(campaigns())
                    // A claim that returns a different occurrence releases the promotion without
                    // playing.
                    val claimed = if (authoritative?.optString("occurrenceId") == occurrenceId) currentRetail.claim(campaigns()) else null
                    if (claimed?.optString("occurrenceId") == occurrenceId) {
                        val item = ProgramItem(media.cloneJson().put("retailOccurrence", occurrenceId), occurrenceId = occurrenceId)
                        // An event promoted meanwhile takes precedence, and the spot is completed
                        // as not executed.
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
                    // The failure is recorded only for an occurrence that can still be claimed.
                    if (authoritative?.optString("occurrenceId") == occurrenceId && currentRetail.claim(campaigns()) != null) {
                        currentRetail.complete(occurrenceId, false, "media_unavailable")
                    }
                    promotedRetail = ""; handleFailure(error, false)
                }
            }
        }
    }

    /**
     * Places a slot next in line: during a call it goes into the bookmark and plays after the
     * program resumes; otherwise it goes right after the current player item, starting playback if
     * wanted.
     */
    private fun insertPriority(slot: Slot) {
        if (callMode) {
            // Goes after the first bookmarked item when there is one.
            val where = if (callBookmark.isEmpty()) 0 else 1
            // Index 1 lets the interrupted item resume first.
            callBookmark = callBookmark.toMutableList().also { it.add(where, slot) }
            protect()
            state()
            return
        }
        val where = if (player.mediaItemCount == 0) 0 else player.currentMediaItemIndex + 1
        player.addMediaItem(where, mediaItem(slot))
        if (player.playbackState in listOf(Player.STATE_IDLE, Player.STATE_ENDED)) player.prepare()
        if (playIntent) player.play()
        protect()
        state()
    }

    /**
     * Fires each scheduled event time once: an event counts when it is eligible now and its times
     * list holds the current time, and its key of id, day and time must be unknown to the journal
     * and then claimed there. Only the first matching event per scan is handled.
     */
    private fun scanEvents() {
        if (promotedEventKey.isNotBlank() || callMode || callPreparing) return
        val events = catalog.optJSONArray("events")?.objects().orEmpty()
        for (event in events) {
            val zone = event.optString("programmingTimeZone").ifBlank { program.zone }
            val parts = NativeSchedule.parts(instant(), zone)
            if (!NativeSchedule.eligible(event, instant(), zone) ||
                parts.time !in (event.optJSONArray("times")?.strings()).orEmpty()) continue
            val key = "${event.optString("id")}:${parts.day}:${parts.time}"
            if (journal?.eventKnown(key) == true) continue
            val media = event.optJSONObject("media") ?: continue
            if (journal?.eventClaim(key) != true) continue
            promotedEventKey = key
            val item = ProgramItem(media.cloneJson().put("type", "event")
                .put("title", event.optString("name", media.optString("title"))).put("eventId", event.optString("id")), eventKey = key)
            // Immediate events, or any event while nothing is playing, interrupt as a call; the
            // others are downloaded at priority 1 and queued next.
            if (event.optString("executionMode") == "immediate" || !player.isPlaying) prepareCall(item, false)
            else {
                val currentCache = cache ?: return
                val currentEpoch = epoch
                planned.add(item)
                protect()
                download(1) {
                    try {
                        check(offlineStartAllowed("event")) { "Event unavailable under offline policy" }
                        val file = if (!online) currentCache.cached(item) ?: error("Event unavailable offline") else currentCache.prepare(item)
                        post(currentEpoch) {
                            planned.remove(item)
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
            return
        }
    }

    /**
     * Plays a catalog instant call as a call without gong, if the feature allows it.
     */
    fun instantCall(id: String) {
        if (!program.feature("instantCalls")) return
        val media = program.allMedia().firstOrNull { it.optString("type") == "instant_call" && it.optString("id") == id } ?: return
        prepareCall(ProgramItem(media), false)
    }

    /**
     * Adds an eligible music id to program's priority list for the next music selection; nothing
     * is queued here.
     */
    fun priorityMusic(id: String) {
        if (!program.feature("search")) return
        val media = program.allMedia().firstOrNull { it.optString("id") == id && it.optString("type") == "music" } ?: return
        if (program.eligible(media, instant())) {
            program.priorityIds.addLast(id)
            message = "Música priorizada para a próxima seleção musical."
            state()
        }
    }

    /**
     * Sends the text, cut to 500 characters, to the server as a TTS request with command delivery;
     * nothing is synthesized here.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun tts(text: String, voice: String = "female") {
        if (!program.feature("virtualAnnouncer")) return
        uiRequestTts("/api/player/tts-call", JSONObject().put("text", text.take(500)).put("voice", voice).put("title", "Locutor Virtual"))
    }

    /**
     * Synthesizes speech on the device for a tts_call command and plays it as a call. The command
     * is acknowledged as failed when preconditions or synthesis fail, and as executed once the
     * audio file exists. Program downloads are deferred while synthesis runs and resume when it
     * ends.
     */
    @Throws(JSONException::class)
    private fun prepareLegacySpeech(
        text: String,
        voice: String,
        title: String,
        commandId: String = "",
        commandExpiresAt: String = ""
    ) {
        if (manualRestartRequired || !canPlay() || callMode || callPreparing || text.isBlank() || !offlineStartAllowed("call")) {
            if (commandId.isNotBlank()) {
                journal?.finishCommand(commandId, false)
                flushAcks()
            }
            return
        }
        val currentEpoch = epoch
        // Stored before synthesis so abandonCall or a newer call can make this one stale.
        val preparationId = callPreparationGeneration + 1
        callPreparationGeneration = preparationId
        callPreparing = true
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
        // finishSlot deletes files in the native-speech directory once their slot is reported.
        val output = File(File(context.filesDir, "native-speech"), "${UUID.randomUUID()}.wav")
        message = "Preparando voz local instalada no aparelho…"
        state()
        speech.synthesize(text, voice, output) { file ->
            safe {
                // A stale result changes nothing.
                if (currentEpoch != epoch || preparationId != callPreparationGeneration) return@safe
                preparingCall = null
                callPreparing = false
                priorityDownload = false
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
                            journal?.finishCommand(commandId, true)
                            flushAcks()
                        }
                        // The prepared file is handed over, so prepareCall downloads nothing.
                        prepareCall(item, true, file)
                    }
                }
            }
        }
    }

    /**
     * Reports the call's command and TTS receipt as not executed and tries to send the
     * acknowledgements.
     */
    private fun failCall(item: ProgramItem) {
        item.commandId.takeIf(String::isNotBlank)?.let { journal?.finishCommand(it, false) }
        item.raw.optString("ttsCallId").takeIf(String::isNotBlank)?.let { journal?.finishTts(it, false) }
        flushAcks()
    }

    /**
     * Downloads or looks up a call item on callDownloads, then replaces the player queue with an
     * optional gong and the call, keeping the program in callBookmark. Program downloads are
     * deferred meanwhile. Refused and failed calls are reported through failCall and the command
     * queue moves on.
     */
    private fun prepareCall(item: ProgramItem, gong: Boolean, preparedFile: File? = null) {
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
        // This generation identifies the preparation; a newer call, abandonCall or a session reset
        // makes its result stale.
        val generation = ++callPreparationGeneration
        val gongItem = if (gong) ProgramItem(
            JSONObject().put("id", "native-gong").put("type", "gong").put("title", "Chamada TG09").put("src", "/media/gong.wav")
        ) else null
        callPreparing = true
        preparingCall = item
        priorityDownload = true
        deferProgramPreparation()
        planned += item
        gongItem?.let { planned += it }
        protect()
        callDownloads.execute {
            try {
                // A download is abandoned once the coordinator closes or a newer call or epoch supersedes it.
                val callFile = preparedFile ?: if (online) currentCache.prepare(item) { closed || epoch != currentEpoch || generation != callPreparationGeneration }
                else currentCache.cached(item) ?: throw IllegalStateException("Call unavailable offline")
                val prepared = mutableListOf<Slot>()
                // The gong plays only if already cached; it is never downloaded here.
                gongItem?.let { currentCache.cached(it)?.let { file -> prepared += Slot(it, file) } }
                prepared += Slot(item, callFile)
                post(currentEpoch) {
                    // A superseded preparation only deletes a locally synthesized file.
                    if (generation != callPreparationGeneration) {
                        preparedFile?.delete()
                        return@post
                    }
                    callPreparing = false
                    preparingCall = null
                    priorityDownload = false
                    planned.remove(item)
                    gongItem?.let(planned::remove)
                    // Conditions are checked again because playback may have been stopped or the
                    // item expired during the download.
                    if (manualRestartRequired || !canPlay() || !valid(item, false)) {
                        preparedFile?.delete()
                        failCall(item); protect(); state(); processCommandQueue(); fillQueue()
                        return@post
                    }
                    // The bookmark starts at the current item, so the interrupted item resumes
                    // first.
                    callBookmark = slots().drop(player.currentMediaItemIndex.coerceAtLeast(0))
                    callBookmarkPosition = player.currentPosition
                    callBookmarkResume = playIntent
                    callMode = true
                    // Resetting the position starts the gong or call from the beginning.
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
                    // A failed event call is recorded as unavailable and frees the event slot.
                    if (item.eventKey.isNotBlank()) {
                        recordHistory(item, "Indisponível")
                        promotedEventKey = ""
                    }
                    message = "Não foi possível reproduzir a chamada."
                    if (error !is CancellationException) handleFailure(error, false)
                    state(); processCommandQueue(); fillQueue()
                }
            }
        }
    }

    /**
     * Returns the program after a call: unfinished bookmarked slots that are still valid go back
     * into the player, and the saved position is used only if the first one survived. For example
     * a bookmark of A at 42 s and B, with A finished, resumes B from 0. Playback restarts only if
     * it was wanted before the call and is still allowed.
     */
    private fun restoreAfterCall() {
        val remaining = callBookmark.filter { !it.finished && valid(it.item, it.startedAt.isNotBlank()) }
        val resumeFromStart = remaining.firstOrNull()?.token != callBookmark.firstOrNull()?.token
        val position = if (resumeFromStart) 0L else callBookmarkPosition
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

    /**
     * Cancels a call being prepared or played: the generation bump makes pending call work stale,
     * a preparing call is reported as failed, and in call mode each unfinished bookmarked slot is
     * recorded as interrupted.
     */
    private fun abandonCall() {
        speech.cancel()
        callPreparationGeneration += 1
        preparingCall?.let(::failCall)
        preparingCall = null
        if (!callMode) {
            callPreparing = false
            priorityDownload = false
            return
        }
        callBookmark.filterNot(Slot::finished).forEach { finishSlot(it, "Interrompido") }
        callBookmark = emptyList()
        callMode = false
        callPreparing = false
        priorityDownload = false
    }

    /**
     * Fetches pending commands on the control executor and queues the new ones, then starts
     * processing; after each poll the next one is held back at least four seconds.
     */
    private fun pollCommands() {
        val currentApi = api
        // commandBusy allows only one poll in flight. It is cleared on both the success and the
        // error paths. A poll asked for meanwhile (a command event) runs after a successful one, whose
        // answer may predate the command.
        if (commandBusy) commandPollAgain = true
        if (!auth.bound || currentApi == null || commandBusy) return
        val currentEpoch = epoch
        commandBusy = true
        commandPollAgain = false
        lastCommandsAt = SystemClock.elapsedRealtime()
        nextCommandPoll = lastCommandsAt + 4_000
        control.execute {
            try {
                val body = currentApi.json("GET", "/api/player/commands").body
                post(currentEpoch) {
                    commandBusy = false
                    // proof ends the session when the answer belongs to another session or device.
                    if (!proof(body)) return@post
                    online = true
                    journal?.pruneCommands(now())
                    for (raw in body.optJSONArray("commands")?.objects().orEmpty()) {
                        val id = raw.optString("id")
                        // Only commands for which claimCommand returns true are queued; for
                        // tts_audio the TTS call id, defaulting to the command id, is passed
                        // along.
                        if (id.isNotBlank() && journal?.claimCommand(
                                id,
                                raw.optString("expiresAt"),
                                if (raw.optString("type") == "tts_audio") raw.optString("ttsCallId", id) else "",
                            ) == true
                        ) commandQueue.addLast(raw)
                    }
                    flushAcks()
                    processCommandQueue()
                    if (commandPollAgain) pollCommands()
                }
            } catch (error: Exception) {
                post(currentEpoch) {
                    commandBusy = false
                    handleFailure(error, true)
                    // The retry waits four seconds online and thirty offline.
                    nextCommandPoll = SystemClock.elapsedRealtime() + if (online) 4_000 else 30_000
                }
            }
        }
    }

    /**
     * Runs at most one command, and only outside calls: a command either starts a call, whose end
     * or failure calls back in, or is finished at once and the next one taken. Commands no longer
     * timely for this radio are reported as not executed.
     */
    private fun processCommandQueue() {
        if (callMode || callPreparing || commandQueue.isEmpty() || !auth.bound) return
        val command = commandQueue.removeFirst()
        val id = command.optString("id")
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
                commandExpiresAt = command.optString("expiresAt"),
            )
            "tts_audio" -> {
                val source = command.optString("src")
                // Only sources under the server's TTS cache path are accepted; others are reported
                // as not executed.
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

    /**
     * Sends up to 100 TTS receipts and 100 command acknowledgements per batch on the receipts
     * executor, one batch at a time.
     */
    private fun flushAcks() {
        val currentApi = api
        val currentJournal = journal
        if (acksBusy || !auth.bound || !online || currentApi == null || currentJournal == null) return
        val currentEpoch = epoch
        val authorization = cloneJson(auth.context)
        val acks = currentJournal.pendingAcks().take(100)
        val receiptsToSend = currentJournal.pendingTtsReceipts().take(100)
        if (acks.isEmpty() && receiptsToSend.isEmpty()) return
        acksBusy = true
        lastAckAttempt = SystemClock.elapsedRealtime()
        receipts.execute {
            flushAcksBatch(receiptsToSend, currentEpoch, currentApi, authorization, acks, currentJournal)
        }
    }

    /**
     * Posts TTS receipts first and command acknowledgements only if all receipts went through;
     * each success is recorded in the journal on the main thread. The first other failure stops
     * the batch. After a clean batch another starts, so more than 100 pending entries go out over
     * several batches.
     */
    private fun flushAcksBatch(ttsAcks: List<Pair<String, String>>, requestEpoch: Long, api: Tg09Api, authorization: JSONObject, commandAcks: List<Pair<String, String>>, journal: NativeJournal) {
        var failed = false
        for ((operation, status) in ttsAcks) {
            // Stops as soon as the session changes or the coordinator closes.
            if (epoch != requestEpoch || closed) break
            try {
                api.json("POST", "/api/player/tts-calls/${Uri.encode(operation)}/complete", cloneJson(authorization).put("status", status))
                post(requestEpoch) { journal.ackTts(operation) }
            } catch (error: Exception) {
                // The server no longer knows this call: treat it as acknowledged.
                if (error is ProtocolFailure && error.status == 404) {
                    post(requestEpoch) { journal.ackTts(operation) }
                    continue
                }
                failed = true
                post(requestEpoch) { handleFailure(error, true) }
                break
            }
        }
        if (!failed) {
            for ((operation, status) in commandAcks) {
                if (epoch != requestEpoch || closed) break
                try {
                    api.json("POST", "/api/player/commands/${Uri.encode(operation)}/ack", cloneJson(authorization).put("status", status))
                    post(requestEpoch) { journal.ackCommand(operation) }
                } catch (error: Exception) {
                    if (error is ProtocolFailure && error.status == 404) {
                        post(requestEpoch) { journal.ackCommand(operation) }
                        continue
                    }
                    failed = true
                    post(requestEpoch) { handleFailure(error, true) }
                    break
                }
            }
        }
        post(requestEpoch) {
            acksBusy = false
            if (!failed) flushAcks()
        }
    }

    /**
     * Keeps one event stream open on eventThread. Each event is handled on the main thread under
     * the epoch the stream started with, and the stream runs while that epoch is current. When it
     * ends for any reason, a reconnect time is set with growing delay.
     */
    private fun startEvents() {
        if (!auth.bound || sseRunning) return
        val api = api ?: return
        val requestEpoch = epoch
        sseRunning = true
        eventThread.execute {
            try {
                api.events(
                    { type, data ->
                        post(requestEpoch) {
                            lastEvent = SystemClock.elapsedRealtime()
                            connectedEvents = true
                            retryAttempt = 0
                            when (type) {
                                "session" -> if (data.optString("code") == "SESSION_REVOKED" || data.optString("reason") == "presenca-noturna-expirada") endSession("Sessão revogada pelo servidor.", false) else refresh()
                                "config", "catalog" -> refresh()
                                "help-center" -> {
                                    uiHelpSearchRevision += 1
                                    uiHelpResults = JSONArray()
                                    uiHelpMatchType = "not-found"
                                    uiSectionLoaded.remove("help")
                                    if (activeUiSection == "help") loadUiSection("help")
                                }
                                "command" -> pollCommands()
                                "notices", "notifications" -> {
                                    uiSectionLoaded.remove("notifications")
                                    loadUiSection("notifications")
                                }
                                "diagnostic-request" -> pollDiagnostics()
                                "heartbeat", "ready" -> if (proof(data)) {
                                    online = true
                                    if (type == "ready") {
                                        pollCommands()
                                        flushAcks()
                                        flushHistory()
                                        sendStatus(true)
                                        pollDiagnostics()
                                        uiSectionLoaded.remove("notifications")
                                        loadUiSection("notifications")
                                    }
                                    state()
                                }
                            }
                        }
                    },
                    { requestEpoch == epoch && !closed },
                )
            } catch (error: Exception) {
                post(requestEpoch) { handleFailure(error, false) }
            } finally {
                post(requestEpoch) {
                    sseRunning = false
                    connectedEvents = false
                    retryAttempt += 1
                    // Exponential backoff capped at 30 s, plus random jitter.
                    retryEventsAt = SystemClock.elapsedRealtime() + minOf(30_000, 1_000 * (1 shl retryAttempt.coerceAtMost(5))) + (0..750).random()
                    state()
                }
            }
        }
    }

    /**
     * Reloads grant, config and catalog in that order on the control executor. The grant is
     * checked first on the main thread; a 304 catalog keeps planning, while a new catalog discards
     * planned downloads. The queue is then revalidated and refilled.
     */
    private fun refresh() {
        if (!auth.bound || refreshBusy) return
        val api = api ?: return
        val requestEpoch = epoch
        refreshBusy = true
        lastRefreshAt = SystemClock.elapsedRealtime()
        control.execute {
            try {
                val grant = api.json("GET", "/api/player/cache-session").body
                val freshConfig = api.json("GET", "/api/config").body
                api.configureMedia(freshConfig)
                // Passes the stored ETag so an unchanged catalog answers 304.
                val catalogResponse = api.json("GET", "/api/catalog", null, catalogEtag)
                post(requestEpoch) {
                    refreshBusy = false
                    // A grant that does not match has already ended the session, so nothing else
                    // is applied.
                    if (!acceptGrant(grant)) return@post
                    config = freshConfig
                    if (catalogResponse.code != 304) {
                        catalog = catalogResponse.body
                        catalogEtag = catalogResponse.etag
                        planningGeneration += 1
                        preparing = 0
                        planned.clear()
                        deferredProgram.clear()
                    }
                    program.apply(config, catalog)
                    cache?.setReserve(program.safetyMedia())
                    val playerConfig = config.optJSONObject("player")
                    val defaultVolume = playerConfig?.optInt("defaultVolumePercent", 70) ?: 70
                    // normalVolume is overwritten only when the server default changes, so a local
                    // volume change survives refreshes. bind() records the default it applied.
                    if (defaultVolume != lastDefaultVolume) {
                        normalVolume = defaultVolume
                        lastDefaultVolume = defaultVolume
                    }
                    online = true
                    retail?.reconcile(campaigns())
                    revalidateQueue()
                    fillQueue()
                    message = "Programação sincronizada."
                    flushHistory()
                    pollDiagnostics()
                    state()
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

    /**
     * Ends the session when the grant belongs to another context or cache namespace; otherwise
     * auth is refreshed with it.
     */
    private fun acceptGrant(grant: JSONObject): Boolean {
        if (!auth.matches(grant) || grant.optString("cacheNamespace") != auth.namespace) {
            endSession("Contexto de autorização alterado.", false)
            return false
        }
        auth.refresh(grant, now())
        return true
    }

    /**
     * Answers carrying session context must match it; a nightPresence in the answer replaces the
     * stored one.
     */
    private fun proof(value: JSONObject): Boolean {
        if (!auth.matches(value)) {
            endSession("Sessão ou dispositivo alterado pelo servidor.", false)
            return false
        }
        value.optJSONObject("nightPresence")?.let { night = it }
        return true
    }

    /**
     * Answers up to five pending diagnostic requests with one report built on the main thread from
     * playback, reserve, sync and recent error rows; the requests run on uiIo and stop when the
     * session changes.
     */
    private fun pollDiagnostics() {
        // A poll asked for meanwhile (a diagnostic-request event) runs after a successful one, whose
        // list may predate the request.
        if (diagnosticBusy) diagnosticPollAgain = true
        if (diagnosticBusy || !auth.bound || !online) return
        val api = api ?: return
        val requestEpoch = epoch
        val base = cloneJson(auth.context)
        // Reserve files already cached among the first ten safety items.
        val reserve = program.safetyMedia().take(10).mapNotNull { cache?.cached(it) }
        val report = JSONObject()
            .put("playerVersion", BuildConfig.VERSION_NAME)
            .put("worker", JSONObject().put("state", "unsupported"))
            .put("connection", JSONObject().put("state", if (online) "online" else "offline").put("online", online))
            .put("playback", JSONObject()
                .put("state", if (player.isPlaying) "playing" else if (active != null) "paused" else "idle")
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
                JSONObject()
                .put("event", when (it.optString("event")) { "decoder_error" -> "playback.error"; "storage_failure" -> "cache.write-failed"; else -> "load-failed" })
                .put("code", when { it.optString("code") == "network_unavailable" -> "NETWORK_UNAVAILABLE"; it.optString("code").startsWith("http_") -> it.optString("code").removePrefix("http_"); else -> "OtherError" })
                .put("at", it.optString("at"))
            }))
        diagnosticBusy = true
        diagnosticPollAgain = false
        uiIo.execute {
            try {
                val requests = api.json("GET", "/api/player/diagnostic-requests").body.optJSONArray("items")?.objects() ?: emptyList()
                for (request in requests.take(5)) {
                    if (epoch != requestEpoch || closed) break
                    val operation = request.optString("id")
                    if (operation.isBlank()) continue
                    api.json("POST", "/api/player/diagnostic-requests/${Uri.encode(operation)}", cloneJson(base).put("report", report))
                }
                post(requestEpoch) {
                    diagnosticBusy = false
                    if (diagnosticPollAgain) pollDiagnostics()
                }
            } catch (error: Exception) {
                post(requestEpoch) {
                    diagnosticBusy = false
                    handleFailure(error, true)
                }
            }
        }
    }

    /**
     * Uploads status samples on the control executor, one request at a time. Unforced calls are
     * skipped for thirty seconds while the signature is unchanged. Offline samples wait in
     * statusPending; online, pending samples and the new one go together, at most 600, and are
     * cleared only after a proved answer.
     */
    private fun sendStatus(force: Boolean) {
        if (!auth.bound || statusBusy) return
        val sample = runtime()
        val signature = listOf(online, player.isPlaying, active?.token, normalVolume, foregroundUi, callMode).joinToString("|")
        val nowTime = SystemClock.elapsedRealtime()
        if (!force && nowTime - lastStatusAt < 30_000 && signature == lastSignature) return
        lastStatusAt = nowTime
        lastSignature = signature
        // Offline, lastStatusAt still advances, so samples are kept at most every thirty seconds
        // unless something changes.
        if (!online) {
            statusPending.addLast(sample)
            while (statusPending.size > 600) statusPending.removeFirst()
            return
        }
        val api = api ?: return
        val requestEpoch = epoch
        val samples = (statusPending.toList() + sample).takeLast(600)
        val body = cloneJson(auth.context).put("samples", JSONArray(samples))
        statusBusy = true
        control.execute {
            try {
                val response = api.json("POST", "/api/player/status-batch", body).body
                post(requestEpoch) {
                    statusBusy = false
                    if (!proof(response)) return@post
                    statusPending.clear()
                    online = true
                }
            } catch (error: Exception) {
                post(requestEpoch) {
                    statusBusy = false
                    // Only the new sample is added back; the earlier pending ones were never
                    // removed.
                    statusPending.addLast(sample)
                    while (statusPending.size > 600) statusPending.removeFirst()
                    handleFailure(error, true)
                }
            }
        }
    }

    /**
     * Builds one status sample: the current item except gongs, the next three queued slots and the
     * effective player volume, which includes the call boost and night cap.
     */
    private fun runtime(): JSONObject {
        val item = active?.item?.takeUnless { it.type == "gong" }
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
            .put("playbackState", if (player.isPlaying) "playing" else if (active != null) "paused" else "idle")
            .put("lifecycleState", if (foregroundUi) "foreground" else "background")
            .put("visibilityState", if (foregroundUi) "visible" else "hidden")
            .put("current", current)
            .put("queue", queue)
            .put("volumePercent", (player.volume * 100).toInt())
            .put("clientAt", iso())
    }

    /**
     * Uploads the journal's next history batch and marks accepted ids. A missing or foreign
     * receipt throws inside the posted block, which safe turns into a storage failure. While
     * entries are accepted and more remain, the next batch follows.
     */
    private fun flushHistory() {
        if (!auth.bound || !online || historyBusy) return
        val api = api ?: return
        val store = journal ?: return
        val batch = store.historyBatch()
        if (batch.length() == 0) return
        historyBusy = true
        lastHistoryFlush = SystemClock.elapsedRealtime()
        val generation = epoch
        val body = auth.context.cloneJson().put("events", batch)
        control.execute {
            try {
                val response = api.json("POST", "/api/player/history-batch", body)
                post(generation) {
                    historyBusy = false
                    if (!proof(response.body)) return@post
                    val receipts = response.body.optJSONArray("acceptedEventIds")?.strings()?.toSet()
                        ?: throw ProtocolFailure(500, "MISSING_HISTORY_RECEIPT")
                    // The server may only acknowledge events that were part of this batch.
                    val known = batch.objects().map { it.getString("eventId") }.toSet()
                    if (!known.containsAll(receipts)) throw ProtocolFailure(500, "INVALID_HISTORY_RECEIPT")
                    store.historyAccepted(receipts)
                    if (receipts.isNotEmpty() && store.historyBatch().length() > 0) flushHistory()
                }
            } catch (error: Exception) {
                post(generation) {
                    historyBusy = false
                    handleFailure(error, true)
                }
            }
        }
    }

    /**
     * Sorts failures: storage failures suspend playback, authorization errors end the session
     * without notifying the server, and transport failures mark the player offline.
     */
    private fun handleFailure(error: Exception, request: Boolean) {
        if (error is NativeStorageFailure) {
            storageFailure(error)
            return
        }
        if (error is ProtocolFailure && (error.status == 401 || error.code in setOf("SESSION_REVOKED", "SESSION_INVALID", "SESSION_CONTEXT_MISMATCH", "PLAYER_CONTEXT_MISMATCH", "INVALID_CATALOG_CONTEXT", "NIGHT_PRESENCE_EXPIRED"))) {
            endSession("Sessão não autorizada (${error.status}). Entre novamente.", false)
            return
        }
        if (error is TransportFailure) {
            online = false
            connectedEvents = false
            return
        }
        // A history limit failure counts as a storage failure; any other exception is dropped
        // without changing state.
        if (error is IllegalStateException && error.message?.contains("history limit") == true) storageFailure(error)
    }

    /**
     * Suspends playback until a new bind, requiring a manual restart, and records the exception
     * class as a diagnostic.
     */
    private fun storageFailure(error: Exception) {
        operationalFault = true
        playIntent = false
        player.pause()
        manualRestartRequired = true
        message = "Armazenamento privado indisponível. Reprodução suspensa para preservar os registros."
        diagnostic("storage_failure", error.javaClass.simpleName)
        state()
    }

    /**
     * Fields are cut to 64, 160 or 40 characters; only the latest 160 rows are kept.
     */
    private fun diagnostic(event: String, code: String, item: ProgramItem? = null) {
        val row = JSONObject().put("at", iso()).put("event", event.take(64)).put("code", code.take(64)).put("online", online)
        if (item != null) row.put("mediaId", item.id.take(160)).put("type", item.type.take(40)).put("playbackPlaylistId", item.playbackPlaylistId.take(160))
        uiDiagnostics.addLast(row)
        while (uiDiagnostics.size > 160) uiDiagnostics.removeFirst()
        Log.i("TG09Native", "event=$event code=${code.take(64)}")
    }

    /**
     * Wraps the block in a Task so the download queue orders it by priority, then submission.
     */
    private fun download(priority: Int, block: () -> Unit) = downloads.execute(Task(priority, serial.incrementAndGet(), block))

    /**
     * Returns up to 100 active catalog media matching the normalized query in title or artist,
     * filtered by type; instant calls need the instantCalls feature and other types need search,
     * otherwise the list is empty.
     */
    fun library(query: String = "", type: String = ""): JSONObject {
        val terms = NativeProgram.key(query)
        if (!auth.bound || type == "instant_call" && !uiAllowed("instantCalls") || type != "instant_call" && !uiAllowed("search")) return JSONObject().put("items", JSONArray())
        val items = program.allMedia()
            .filter { it.optBoolean("active", true) && (type.isBlank() || it.optString("type") == type) }
            .filter { terms.isBlank() || NativeProgram.key("${it.optString("title")} ${it.optString("artist")}").contains(terms) }
            .take(100)
            .map { NativeUiPolicy.safeMedia(it).put("favorite", program.favorites.contains(it.optString("id"))).put("coverUrl", uiCover(ProgramItem(it))) }
        return JSONObject().put("items", JSONArray(items))
    }

    /**
     * Publishes the screen state. The revision mixes uiRevision with hashes of the active token,
     * catalog revision token and config, so a new track or reload changes it without an explicit
     * increment.
     */
    private fun state() {
        // A missing or unparsable time becomes Long.MAX_VALUE: without checkAt nightRequired stays
        // false, and without deadlineAt nightRemainingMs is Long.MAX_VALUE minus now.
        val deadline = runCatching { Instant.parse(night.optString("deadlineAt")).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
        val check = runCatching { Instant.parse(night.optString("checkAt")).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
        publish(Bundle().apply {
            putLong("uiRevision", uiRevision + active?.token.hashCode() + catalog.optString("revisionToken").hashCode() + config.toString().hashCode())
            putString("message", message)
            putBoolean("authenticated", auth.bound && !loginFeedback.busy)
            putString("radio", config.optJSONObject("radio")?.optString("displayName").orEmpty())
            loginFeedback.writeTo(this)
            putString("connection", if (online) "online" else "offline")
            putBoolean("sse", connectedEvents)
            // Required only between checkAt and deadlineAt, while unconfirmed and not suspended.
            putBoolean("nightRequired", auth.bound && !nightSuspended() && !night.optBoolean("confirmed") && now() >= check && now() < deadline)
            putLong("nightRemainingMs", (deadline - now()).coerceAtLeast(0))
            putBoolean("shutdown", shutdownActive())
            putString("features", config.optJSONObject("player")?.optJSONObject("features")?.toString() ?: "{}")
            putInt("volume", normalVolume)
            putString("origin", api?.origin ?: savedOrigin())
            putBoolean("callActive", callMode || callPreparing || uiTtsRequestBusy)
        })
    }

    /**
     * Marks closed and advances epoch under the lock, so pending posts and cancel checks see the
     * end at once; executors are then shut down with interrupts and the event stream closed.
     */
    fun close() {
        synchronized(attemptEpochLock) { closed = true; epoch++ }
        callPreparationGeneration++
        uiIo.shutdownNow()
        imageIo.shutdownNow()
        callDownloads.shutdownNow()
        callRequests.shutdownNow()
        receipts.shutdownNow()
        speech.cancel()
        handler.removeCallbacks(ticker)
        api?.closeEvents()
        control.shutdownNow()
        downloads.shutdownNow()
        eventThread.shutdownNow()
        auth.revoke()
    }

    /**
     * Drops every UI cache and pending UI flag of the session; waiting image callbacks get an
     * empty result so none waits forever.
     */
    private fun resetUi() {
        uiTtsRequestBusy = false
        uiPlaylistSaveBusy = false
        diagnosticBusy = false
        playlistOperatorPin = ""
        uiStore = null
        uiPreferences = JSONObject()
        uiNotifications = JSONArray()
        uiUnread = 0
        uiSavedTexts = JSONArray()
        uiHelp = JSONObject()
        uiHelpResults = JSONArray()
        uiHelpMatchType = "not-found"
        uiSectionLoaded.clear()
        uiSectionBusy.clear(); uiSectionAgain.clear()
        playlistUnlockUntil = 0
        uiOverrideUntil = 0
        uiHelpSearchRevision += 1
        uiPlaylistCatalog = null
        uiPlaylistCounts = emptyMap()
        uiImageCatalog = null
        uiImageConfig = null
        uiPublishedImages = emptySet()
        synchronized(uiImageCache) { uiImageCache.clear() }
        // Pending image callbacks are answered with an empty result.
        uiImagePending.values.flatten().also { uiImagePending.clear() }.forEach { it(Bundle.EMPTY) }
        uiRevision += 1
    }

    /**
     * A store that cannot be read leaves empty preferences and a message without failing the bind.
     * Saved favorites are kept only for music still in the catalog.
     */
    private fun bindUi(directory: File) {
        resetUi()
        try {
            uiStore = NativeUiStore(directory)
            uiPreferences = uiStore!!.snapshot()
        } catch (error: Exception) {
            message = "A rádio está pronta, mas não foi possível ler as preferências locais."
        }
        program.favorites.clear()
        program.favorites += uiPreferences.optJSONArray("favorites")?.strings().orEmpty()
        val music = program.allMedia().filter { it.optString("type") == "music" }.map { it.optString("id") }.toSet()
        program.favorites.retainAll(music)
        uiRevision += 1
        if (NativeUiPolicy.feature(config, "notifications")) loadUiSection("notifications")
    }

    /**
     * If save throws, uiPreferences is left unchanged and the exception reaches the caller.
     */
    private fun saveUiPreferences() {
        val safe = NativeServerPreferences.localState(
            uiPreferences.cloneJson().put("favorites", JSONArray(program.favorites.toList()))
        )
        uiStore?.save(safe)
        uiPreferences = safe
        uiRevision += 1
    }

    /**
     * A failing local history write only changes the message; the journal entry was already
     * written.
     */
    private fun rememberUiHistory(item: JSONObject) {
        try {
            uiStore?.history(item)
            uiPreferences = uiStore?.snapshot() ?: uiPreferences
            uiRevision += 1
        } catch (error: Exception) {
            message = "O histórico de execução foi preservado; a visualização local está indisponível."
        }
    }

    private fun uiMessage(value: String) {
        message = value
        uiRevision += 1
        state()
    }

    private fun uiAllowed(key: String) = auth.bound && NativeUiPolicy.feature(config, key)

    /**
     * Discards upcoming program work so a changed selection, favorite or priority applies at once:
     * planned program downloads and queued items after the current one go, while retail, events,
     * calls and gongs stay. During a call the player queue is left as it is.
     */
    private fun uiRebuildUpcoming() {
        planningGeneration++
        preparing = 0
        deferredProgram.clear()
        planned.removeAll { it.type != "retail_media" && it.eventKey.isBlank() && it.type != "call" && it.type != "gong" }
        if (!callMode && !callPreparing && player.mediaItemCount > 0) {
            // Drop queued items after the current one unless they carry an occurrence or event key.
            val first = player.currentMediaItemIndex + 1
            for (i in player.mediaItemCount - 1 downTo first) {
                val slot = player.getMediaItemAt(i).localConfiguration?.tag as? Slot
                if (slot?.item?.occurrenceId.isNullOrBlank() && slot?.item?.eventKey.isNullOrBlank()) player.removeMediaItem(i)
            }
        }
        protect()
        fillQueue()
        uiRevision += 1
        state()
    }

    /**
     * Prefers a cover on the media itself, then the cover of its playlist matched by id or name;
     * empty when there is none.
     */
    private fun uiCover(item: ProgramItem?): String {
        if (item == null) return ""
        listOf("coverSrc", "coverUrl").forEach {
            val value = item.raw.optString(it)
            if (value.isNotBlank()) return value
        }
        val playlist = catalog.optJSONArray("playlists")?.objects()?.firstOrNull {
            it.optString("id") == item.playbackPlaylistId || it.optString("name") == item.playbackPlaylist
        }
        return playlist?.optString("coverSrc") ?: ""
    }

    /**
     * Counts active music per playlist name, once per catalog object. Names come from
     * playlistNames, else ids mapped through the catalog playlists, else playlistTracks entries,
     * else the single playlist field; for example ids p1, with p1 named A, count one track for A.
     */
    private fun refreshUiPlaylistCounts() {
        if (uiPlaylistCatalog === catalog) return
        val names = catalog.optJSONArray("playlists")?.objects().orEmpty().associate {
            it.optString("id") to it.optString("name")
        }
        val tracksByMedia = catalog.optJSONArray("playlistTracks")?.objects().orEmpty()
            .groupBy { it.optString("mediaId") }
        val counts = mutableMapOf<String, Int>()
        for (item in program.allMedia()) {
            if (item.optString("type") != "music" || !item.optBoolean("active", true)) continue
            val playlists = item.optJSONArray("playlistNames")?.strings().orEmpty().ifEmpty {
                item.optJSONArray("playlistIds")?.strings().orEmpty().ifEmpty {
                    tracksByMedia[item.optString("id")].orEmpty().map { it.optString("playlistId") }
                }.mapNotNull { names[it] }
            }.ifEmpty { listOf(item.optString("playlist")).filter { it.isNotBlank() } }
            playlists.toSet().forEach { name -> counts[name] = (counts[name] ?: 0) + 1 }
        }
        uiPlaylistCounts = counts
        uiPlaylistCatalog = catalog
    }

    /**
     * Support snapshot: connection, queue, authorization time left, music selection counts and the
     * diagnostic ring.
     */
    fun uiDiagnostics(): JSONObject {
        val musicCandidates = program.allMedia().filter { it.optString("type") == "music" }
            .filter { program.eligible(it, instant()) }
        val available = musicCandidates.filter { availableMedia(it) }
        return JSONObject()
            .put("schema", 2)
            .put("version", BuildConfig.VERSION_NAME)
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

    /**
     * Builds the UI state with pages of at most pageSize items. A snapshot that does not fit is
     * rebuilt with page sizes 20, 10, 5, 2 and 1 in turn; if one item per page still does not fit,
     * require throws.
     */
    fun uiSnapshot(options: Bundle = Bundle.EMPTY): JSONObject {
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
        val queue = slots().drop((player.currentMediaItemIndex + 1).coerceAtLeast(0)).take(3)
            .map {
                NativeUiPolicy.safeMedia(it.item.raw).put("playbackPlaylist", it.item.playbackPlaylist)
                    .put("coverUrl", uiCover(it.item))
            }
            .let { JSONArray(it) }
        // A catalog with selectedPlaylistIds marks selection by id; otherwise by name in program's
        // selected set.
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
        // The virtual favorites playlist is listed first when both features allow it.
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
            JSONArray(uiPreferences.optJSONArray("history")?.objects().orEmpty().takeLast(500).map {
                JSONObject().apply { listOf("eventId", "mediaId", "title", "artist", "type", "status", "playedAt", "playbackPlaylist").forEach { key -> if (it.has(key)) put(key, it.get(key)) } }
            })
        } else JSONArray()
        // pageSize defaults to 40 and is clamped to 1..40.
        val limit = options.getInt("pageSize", 40).coerceIn(1, 40)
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
        // The settings PIN follows the config flag; the playlist PIN is required by that flag or
        // by the playlist lock.
        snapshot.put("permissions", JSONObject().put("playlistUnlocked", NativeUiPolicy.canSelect(config, SystemClock.elapsedRealtime(), playlistUnlockUntil)).put("playlistPinRequired", (config.optJSONObject("player")?.optBoolean("playlistPinRequired") ?: false) || playlistLocked()).put("settingsPinRequired", config.optJSONObject("player")?.optBoolean("playlistPinRequired") ?: false).put("playlistLockRequired", playlistLocked()))
        // Halve the page size until the snapshot fits the transport budget.
        if (!NativeUiPolicy.snapshotFits(snapshot) && limit > 1) return uiSnapshot(Bundle(options).apply { putInt("pageSize", (limit / 2).coerceAtLeast(1)) })
        require(NativeUiPolicy.snapshotFits(snapshot)) { "UI snapshot exceeds safe transport budget" }
        return snapshot
    }

    /**
     * Dispatches a UI action; each action checks its own feature first, and refusals are reported
     * through message or ignored.
     */
    fun uiAction(action: String, id: String, payload: JSONObject, pin: String) {
        if (!auth.bound) return uiMessage("Entre na rádio para continuar.")
        when (action) {
            "select_playlist" -> {
                if (!uiAllowed("playlistSelection"))
                    return uiMessage("As playlists são definidas pela administração desta rádio.")
                val playlists = catalog.optJSONArray("playlists")?.objects().orEmpty()
                // Name matching is used only when exactly one playlist has that name.
                val target = playlists.firstOrNull { it.optString("id") == id }
                    ?: playlists.singleOrNull { it.optString("name") == id }
                // The virtual favorites playlist is accepted by its fixed id; an unknown id does
                // nothing.
                val selected = target?.optString("id")
                    ?: id.takeIf { it == "Favoritas" && uiAllowed("favorites") }
                    ?: return
                // While selection is locked, the toggle runs after a successful unlock.
                if (!NativeUiPolicy.canSelect(config, SystemClock.elapsedRealtime(), playlistUnlockUntil)) {
                    unlockPlaylists(payload, pin) { toggleUiPlaylist(selected) }
                } else {
                    toggleUiPlaylist(selected)
                }
            }
            "priority" -> {
                priorityMusic(id)
                // The upcoming queue is rebuilt only if the id was actually prioritized.
                if (program.priorityIds.contains(id)) uiRebuildUpcoming()
            }
            "instant" -> instantCall(id)
            "tts" -> {
                if (!uiAllowed("virtualAnnouncer")) return
                uiRequestTts("/api/player/tts-call", JSONObject()
                    .put("text", payload.optString("text").take(500))
                    .put("voice", payload.optString("voice", "female"))
                    .put("title", payload.optString("title", "Locutor Virtual")))
            }
            "shortcut_call" -> {
                if (!uiAllowed("virtualAnnouncer")) return
                uiRequestTts("/api/player/tts-call", JSONObject().put("shortcutId", id))
            }
            "parking" -> {
                if (!uiAllowed("parkingCalls")) return
                // Without free text, the message is built from brand, color and plate, each cut to
                // a fixed length.
                val text = payload.optString("text").ifBlank {
                    val brand = payload.optString("brand").take(60)
                    val color = payload.optString("color").take(40)
                    val plate = payload.optString("plate").take(12)
                    "Atenção, proprietário do veículo $brand, cor $color, placa $plate. Por favor, compareça ao estacionamento."
                }
                uiRequestTts("/api/player/parking-call", JSONObject()
                    .put("text", text.take(500))
                    .put("voice", payload.optString("voice", "female")))
            }
            "help_search" -> {
                if (!uiAllowed("support")) return
                val query = payload.optString("query", id)
                val categoryId = payload.optString("categoryId")
                val snapshot = cloneJson(uiHelp)
                val requestEpoch = epoch
                // A newer search or help reload makes this result stale.
                val revision = ++uiHelpSearchRevision
                uiIo.execute {
                    val search = NativeHelpMatcher.search(query, snapshot, categoryId)
                    post(requestEpoch) {
                        if (revision != uiHelpSearchRevision) return@post
                        uiHelpMatchType = search.optString("type", "not-found")
                        uiHelpResults = JSONArray((if (uiHelpMatchType == "answer")
                            listOfNotNull(search.optJSONObject("article"))
                        else search.optJSONArray("candidates")?.objects().orEmpty()).map {
                            JSONObject().put("id", it.optString("id"))
                                .put("title", it.optString("title"))
                                .put("question", it.optString("title"))
                                .put("answer", if (uiHelpMatchType == "answer") it.optString("body").take(14_000) else "")
                                .put("categoryId", it.optString("categoryId"))
                        })
                        uiRevision++
                        state()
                    }
                }
            }
            "help_article" -> {
                if (!uiAllowed("support")) return
                uiHelpMatchType = "answer"
                // The article must be active and must not belong to an inactive category.
                val article = uiHelp.optJSONArray("articles")?.objects()
                    ?.firstOrNull { it.optString("id") == id && it.optBoolean("active", true) }
                    ?.takeIf { article ->
                        uiHelp.optJSONArray("categories")?.objects()
                            ?.none { it.optString("id") == article.optString("categoryId") && !it.optBoolean("active", true) }
                            ?: true
                    }
                uiHelpResults = article?.let {
                    JSONArray().put(JSONObject()
                        .put("id", id)
                        .put("title", it.optString("title"))
                        .put("question", it.optString("title"))
                        .put("answer", it.optString("body").take(14_000))
                        .put("categoryId", it.optString("categoryId")))
                } ?: JSONArray()
                uiRevision++
                state()
            }
            "favorite" -> {
                if (!uiAllowed("favorites")) return
                program.allMedia().firstOrNull { it.optString("id") == id && it.optString("type") == "music" }
                    ?: return
                // On a failed save, favorites and selected playlists are restored.
                val backupFavorites = program.favorites.toSet()
                val backupPlaylists = program.selectedPlaylists.toSet()
                // add returns false for a favorite already present, which turns the action into
                // removal.
                if (!program.favorites.add(id)) program.favorites.remove(id)
                try {
                    saveUiPreferences()
                    program.priorityIds.removeAll { it == id }
                    if (program.favorites.contains(id)) program.priorityIds.addLast(id)
                    uiRebuildUpcoming()
                } catch (_: Exception) {
                    program.favorites.clear(); program.favorites.addAll(backupFavorites)
                    program.selectedPlaylists = backupPlaylists.toMutableSet()
                    uiMessage("Não foi possível salvar os favoritos.")
                }
            }
            "refresh_section" -> {
                val section = payload.optString("section", id)
                // The studio section is an alias of help.
                activeUiSection = if (section == "studio") "help" else section
                loadUiSection(section)
            }
            "class_warning" -> {
                if (!uiAllowed("classWarnings")) return
                uiMessage("O módulo de aviso de aula ainda não possui conteúdo publicado nesta versão da plataforma.")
            }
            "playlist_unlock" -> {
                if (!uiAllowed("playlistSelection")) return
                unlockPlaylists(payload, pin) { uiMessage("Playlists liberadas por cinco minutos.") }
            }
            "music_request", "shortcut_save", "shortcut_delete",
            "notifications_read", "notice_confirm", "notice_displayed", "partial_save", "admin_override",
            -> {
                // Each action needs its own feature or visible setting; admin_override also needs
                // a PIN.
                if (action in setOf("notice_confirm", "notifications_read", "notice_displayed") && !uiAllowed("notifications")) return
                if (action == "music_request" && !uiAllowed("search")) return
                if (action in setOf("shortcut_save","shortcut_delete") && !uiAllowed("virtualAnnouncer")) return
                // With the "shortcuts" TTS policy the shortcut list cannot be changed from the player.
                if (action in setOf("shortcut_save", "shortcut_delete")
                    && config.optJSONObject("player")?.optJSONObject("ttsPolicy")?.optString("mode") == "shortcuts") return
                if (action == "partial_save" && !NativeUiPolicy.visible(config, "partialMusic")) return
                if (action == "admin_override" && !NativeUiPolicy.visible(config, "restriction")) return
                if (action == "admin_override" && pin.isBlank()) return
                val body = cloneJson(payload)
                if (pin.isNotBlank()) body.put("pin", pin)
                if (id.isNotBlank()) body.put("id", id)
                uiNetwork(action, body) {
                    when (action) {
                        "partial_save" -> {
                            config.optJSONObject("player")?.put("partialMusicSchedule",
                                it.optJSONObject("partialMusicSchedule") ?: JSONObject())
                            uiRevision++
                            state()
                        }
                        "shortcut_save", "shortcut_delete" -> {
                            uiSectionLoaded.remove("calls")
                            loadUiSection("calls")
                        }
                        "admin_override" -> {
                            val current = NativeSchedule.parts(instant(), program.zone)
                            val end = operationRule("shutdown")?.optString("end")
                            val close = NativeSchedule.minutes(end, 1440) ?: 1440
                            // Minutes left until the shutdown rule's end, wrapping to the next day
                            // when the end is at or before now; with no rule the end is 1440, the
                            // end of the day. Example: close 1380, current.minute 1350 gives
                            // 30.
                            val inMinutes = (close - current.minute).let { if (it <= 0) it + 1440 else it }
                            // The seconds already past in the current minute and the milliseconds
                            // of the current second are subtracted. Example: 30 minutes at second 15
                            // with now() ending in 400 gives (1800 - 15) * 1000 - 400 = 1784600
                            // ms, never below zero.
                            uiOverrideUntil = SystemClock.elapsedRealtime() +
                                ((inMinutes * 60L - current.second) * 1000L - now() % 1000L).coerceAtLeast(0L)
                            uiRevision++
                            state()
                        }
                        else -> {
                            uiSectionLoaded.remove("notifications")
                            loadUiSection("notifications")
                        }
                    }
                    uiMessage(when (action) {
                        "music_request" -> "Solicitação enviada para análise."
                        "partial_save" -> "Programação parcial atualizada."
                        "admin_override" -> "Liberação administrativa aplicada até o fim do período atual. Toque em Play para iniciar."
                        "notifications_read" -> "Notificações marcadas como lidas."
                        else -> "Alteração salva."
                    })
                }
            }
            else -> uiMessage("Opção não disponível.")
        }
    }

    /**
     * Checks locally which PINs are needed, then verifies them on uiIo; done runs only after every
     * check passes.
     */
    private fun unlockPlaylists(payload: JSONObject, pin: String, done: () -> Unit) {
        if (!online) return uiMessage("Esta operação precisa de conexão com a rádio.")
        val api = api ?: return
        val generation = epoch
        val context = cloneJson(auth.context)
        val requiresPin = config.optJSONObject("player")?.optBoolean("playlistPinRequired") == true
        val lockedPlaylists = playlistLocked()
        val settingsPin = payload.optString("settingsPin").ifBlank { pin }
        val operatorPin = payload.optString("operatorPin").ifBlank { pin }
        if (requiresPin && settingsPin.isBlank()) return uiMessage("Informe o PIN solicitado para alterar as playlists.")
        if (lockedPlaylists && operatorPin.isBlank()) return uiMessage("Informe o PIN solicitado para alterar as playlists.")
        uiIo.execute {
            unlockPlaylistsRequest(requiresPin, api, context, settingsPin, lockedPlaylists, operatorPin, generation, done)
        }
    }

    /**
     * Verifies the settings PIN, then the operator PIN, each only if required; on success the
     * operator PIN is kept and selection stays open for five minutes. Any failure goes to
     * uiFailure, and nothing is applied once the bound client changed.
     */
    private fun unlockPlaylistsRequest(
        requiresPin: Boolean,
        api: Tg09Api,
        context: JSONObject,
        settingsPin: String,
        lockedPlaylists: Boolean,
        operatorPin: String,
        generation: Long,
        done: () -> Unit,
    ) {
        try {
            if (requiresPin) {
                api.json(
                    "POST",
                    "/api/player/verify-settings-pin",
                    cloneJson(context).put("pin", settingsPin)
                )
            }
            if (lockedPlaylists) {
                api.json(
                    "POST",
                    "/api/player/playlist-lock/verify",
                    cloneJson(context).put("operatorPin", operatorPin)
                )
            }
            post(generation) {
                if (this.api !== api) return@post
                playlistOperatorPin = operatorPin
                playlistUnlockUntil = SystemClock.elapsedRealtime() + 300_000L
                done()
            }
        } catch (error: Exception) {
            post(generation) { if (this.api === api) uiFailure(error) }
        }
    }

    /**
     * The player config lock takes precedence over the catalog's; either enabled or locked counts.
     */
    private fun playlistLocked(): Boolean {
        val playerConfig = config.optJSONObject("player")
        val effective = playerConfig?.optJSONObject("playlistLock")
        val source = if (playerConfig != null && effective != null) {
            effective
        } else {
            catalog.optJSONObject("playlistLock")
        }
        return source?.optBoolean("enabled") == true || source?.optBoolean("locked") == true
    }

    /**
     * Saves one playlist toggle at a time to the server and applies the returned selection. The
     * operator PIN is sent only while the unlock lasts. An answer that applySelection rejects, or
     * a 409, starts a refresh.
     */
    private fun toggleUiPlaylist(playlistId: String) {
        if (uiPlaylistSaveBusy) { uiMessage("Aguarde a confirmação da alteração anterior."); return }
        if (!NativeUiPolicy.canSelect(
            config,
            SystemClock.elapsedRealtime(),
            playlistUnlockUntil
        )) {
            uiMessage("A seleção foi bloqueada pela administração ou a liberação expirou."); return
        }
        if (!online) { uiMessage("Conecte à rádio para salvar a seleção."); return }
        val api = api ?: return
        val epoch = epoch
        val request: JSONObject
        try {
            request = NativeServerPreferences.selectionToggleBody(
                config,
                catalog,
                playlistId,
                auth.context,
                if (SystemClock.elapsedRealtime() < playlistUnlockUntil) {
                    playlistOperatorPin
                } else {
                    ""
                }
            )
        } catch (error: Exception) { uiMessage(error.message ?: "Seleção inválida."); return }
        uiPlaylistSaveBusy = true
        uiMessage("Salvando seleção na rádio…")
        uiIo.execute {
            try {
                val body = api.json("POST", "/api/player/playlists", request).body
                post(epoch) {
                    if (this.api !== api) { return@post }
                    uiPlaylistSaveBusy = false
                    try {
                        val updated = NativeServerPreferences.applySelection(
                            config,
                            catalog,
                            body
                        )
                        config = updated.first
                        catalog = updated.second
                        program.apply(config, catalog)
                        uiRebuildUpcoming()
                        uiMessage("Seleção de playlists salva na rádio.")
                    } catch (_: IllegalArgumentException) {
                        uiMessage("A seleção mudou durante a atualização. Sincronizando a rádio; confira e tente novamente.")
                        refresh()
                    }
                }
            } catch (error: Exception) {
                post(epoch) {
                    if (this.api === api) {
                        uiPlaylistSaveBusy = false
                        uiFailure(error)
                        if (error is ProtocolFailure && error.status == 409) {
                            refresh()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends one UI operation on uiIo with the session context merged under the body's fields; done
     * runs only while the same client is bound. Requires being online.
     */
    private fun uiNetwork(operation: String, body: JSONObject, done: (JSONObject) -> Unit) {
        val api = api ?: return
        val epoch = epoch
        if (!online) { uiMessage("Esta operação precisa de conexão com a rádio."); return }
        // Body fields overwrite context fields of the same name.
        val request = cloneJson(auth.context).also { target ->
            val fields = body.keys()
            while (fields.hasNext()) { val key = fields.next(); target.put(key, body.get(key)) }
        }
        uiIo.execute {
            try {
                val identifier = body.optString("id")
                val encoded = Uri.encode(identifier)
                val route = when (operation) {
                    "music_request" -> Pair(
                        "POST",
                        "/api/player/music-requests"
                    )

                    "shortcut_save" -> Pair(
                        if (identifier.isBlank()) {
                            "POST"
                        } else {
                            "PUT"
                        },
                        "/api/player/saved-texts" + if (identifier.isBlank()) {
                            ""
                        } else {
                            "/$encoded"
                        }
                    )

                    "shortcut_delete" -> Pair("DELETE", "/api/player/saved-texts/$encoded")
                    "notifications_read" -> Pair(
                        "POST",
                        "/api/player/notifications/read"
                    )

                    "notice_displayed" -> Pair(
                        "POST",
                        "/api/player/notices/$encoded/displayed"
                    )

                    "notice_confirm" -> Pair(
                        "POST",
                        "/api/player/notices/$encoded/confirmed"
                    )

                    "admin_override" -> {
                        // The PIN is also sent as masterPin for the override.
                        request.put("masterPin", body.optString("pin"))
                        Pair(
                            "POST",
                            "/api/admin/override"
                        )
                    }

                    "playlist_unlock" -> Pair(
                        "POST",
                        "/api/player/verify-settings-pin"
                    )

                    "partial_save" -> Pair(
                        "POST",
                        "/api/player/partial-music-settings"
                    )

                    else -> throw IllegalArgumentException("unsupported UI operation")
                }
                val response = api.json(
                    route.first,
                    route.second,
                    request
                ).body
                post(epoch) { if (this.api === api) done(response) }
            } catch (error: Exception) {
                post(epoch) { if (this.api === api) uiFailure(error) }
            }
        }
    }

    /**
     * Asks the server for a TTS call rather than synthesizing locally. The journal turns a SHA-256
     * of route and body, plus the request time, into the request id, and records acceptance; the
     * call is delivered as a command, so a command poll follows.
     */
    private fun uiRequestTts(route: String, body: JSONObject) {
        val playerApi = api ?: return
        val activeEpoch = epoch
        if (manualRestartRequired) {
            uiMessage("Toque em Play para iniciar a rádio antes de enviar uma chamada."); return
        }
        if (!canPlay() || uiTtsRequestBusy || !online) {
            uiMessage("Confira a conexão ou aguarde a preparação atual."); return
        }
        val sessionJournal = journal ?: return
        val canonical = "$route|$body"
        val requestedAt = now()
        val digest = canonical.toByteArray(Charsets.UTF_8).sha256()
        val idempotency = sessionJournal.ttsRequestId(digest, requestedAt)
        val request = cloneJson(auth.context)
        val fields = body.keys(); while (fields.hasNext()) { val key = fields.next(); request.put(key, body.get(key)) }
        request.put("delivery", "command").put("ttsProtocol", 1).put("requestId", idempotency)
        uiTtsRequestBusy = true
        uiMessage("Preparando a chamada. A programação continua tocando…")
        callRequests.execute {
            try {
                val accepted = playerApi.json("POST", route, request).body
                post(activeEpoch) {
                    if (api !== playerApi) return@post
                    uiTtsRequestBusy = false
                    val command = accepted.optString("commandId")
                    // An answer with neither command id nor call id is treated as unconfirmed.
                    if (command.isBlank() && accepted.optString("callId").isBlank()) {
                        uiMessage("A plataforma não confirmou a chamada. A programação continua tocando."); return@post
                    }
                    sessionJournal.ttsRequestAccepted(digest, now())
                    pollCommands()
                    uiMessage("Chamada preparada e aguardando execução.")
                }
            } catch (error: Exception) {
                post(activeEpoch) {
                    if (api === playerApi) {
                        uiTtsRequestBusy = false
                        uiFailure(error)
                    }
                }
            }
        }
    }

    /**
     * A 401 ends the session; other statuses map to a message.
     */
    private fun uiFailure(error: Exception) {
        if (error is ProtocolFailure && error.status == 401) {
            endSession("A sessão expirou. Entre novamente.", false); return
        }
        val status = (error as? ProtocolFailure)?.status
        uiMessage(
            when (status) {
                403 -> "A operação não foi autorizada. Confira as permissões ou o PIN informado."
                409 -> "Não foi possível concluir: confira o PIN ou uma solicitação já existente."
                404 -> "O item não está mais disponível."
                429 -> "Aguarde alguns instantes antes de tentar novamente."
                else -> "Não foi possível concluir agora. Confira a conexão e tente novamente."
            }
        )
    }

    /**
     * Loads help, notifications or saved texts on uiIo, with studio as an alias of help and
     * savedTexts of calls. Notifications also fetch notices, which are merged into the list and
     * the unread count, and approved music requests add their media to favorites.
     */
    private fun loadUiSection(key: String) {
        val requested = if (key == "studio") "help" else if (key == "savedTexts") "calls" else key
        if (!auth.bound || !NativeUiPolicy.section(config, requested) || !online || requested !in setOf("help", "notifications", "calls")) return
        if (requested == "calls" && !uiAllowed("virtualAnnouncer")) return
        // Each section is fetched at most once per minute and never twice at the same time.
        val nowMs = SystemClock.elapsedRealtime()
        // A section never loaded counts as loaded at -60000, so its first load passes.
        if (nowMs - (uiSectionLoaded[requested] ?: -60_000L) < 60_000L) return
        // A load asked for while one runs (a server event) runs again after it, whose answer may
        // predate the change.
        if (!uiSectionBusy.add(requested)) { uiSectionAgain += requested; return }
        val api = api ?: return
        val epoch = epoch
        uiIo.execute {
            try {
                val body = api.json(
                    "GET",
                    when (requested) {
                        "help" -> "/api/player/help-center"
                        "notifications" -> "/api/player/notifications"
                        else -> "/api/player/saved-texts"
                    }
                ).body
                val notices = if (requested == "notifications") {
                    api.json("GET", "/api/player/notices").body.optJSONArray("items") ?: JSONArray()
                } else JSONArray()
                post(epoch) {
                    if (this.api !== api) return@post
                    uiSectionBusy.remove(requested)
                    uiSectionLoaded[requested] = SystemClock.elapsedRealtime()
                    when (requested) {
                        "notifications" -> {
                            val requests = body.optJSONArray("items")?.objects() ?: emptyList()
                            val announcements = notices.objects().map { notice ->
                                cloneJson(notice).put("kind", "notice")
                                    .put("query", notice.optString("title", "Aviso da rádio"))
                                    .put(
                                        "response",
                                        notice.optString("message", notice.optString("body"))
                                    )
                                    .put("status", "notice")
                            }
                            uiNotifications = JSONArray(requests + announcements)
                            var changed = false
                            // Each notice adds one to the server's unread count.
                            uiUnread = body.optInt("unread", 0) + notices.length()
                            if (uiAllowed("favorites")) {
                                for (item in uiNotifications.objects()) {
                                    val media = item.optJSONObject("approvedMedia")
                                    if (item.optString("status") != "approved" || media == null) continue
                                    val id = media.optString("id")
                                    if (id.isNotBlank() && program.favorites.add(id)) changed = true
                                }
                                // A failing save is ignored here; the favorites set keeps the
                                // additions.
                                if (changed) runCatching {
                                    saveUiPreferences()
                                    uiRebuildUpcoming()
                                }
                            }
                        }

                        "calls" -> uiSavedTexts = body.optJSONArray("items") ?: JSONArray()
                        "help" -> {
                            uiHelp = body; uiHelpSearchRevision += 1
                            uiHelpResults = JSONArray(); uiHelpMatchType = "not-found"
                        }
                    }
                    uiRevision += 1
                    state()
                    if (uiSectionAgain.remove(requested)) { uiSectionLoaded.remove(requested); loadUiSection(requested) }
                }
            } catch (error: Exception) {
                post(epoch) {
                    uiSectionBusy.remove(requested)
                    if (this.api === api) uiFailure(error)
                }
            }
        }
    }

    /**
     * Download tasks order by priority, then by serial.
     */
    private data class Task(val priority: Int, val serial: Long, val block: () -> Unit) :
        Runnable, Comparable<Task> {
        override fun run() = block()
        override fun compareTo(other: Task) = compareBy(Task::priority, Task::serial).compare(this, other)
    }

    /**
     * Serves a cover or logo as JPEG bytes. Only sources allowed by NativeUiPolicy against the
     * published set are loaded; results are cached per origin, session and source, and
     * simultaneous requests share one download. Decoding runs on imageIo and the answer is
     * delivered on the main thread, empty on any failure or changed session.
     */
    fun uiImage(src: String, done: (Bundle) -> Unit) {
        val api = this.api
        val requestEpoch = epoch
        if (!auth.bound || api == null || src.isBlank()) {
            done(Bundle.EMPTY)
            return
        }

        // Rebuild the set of published image sources only when the catalog or config changed.
        if (uiImageCatalog !== catalog || uiImageConfig !== config) {
            val published = LinkedHashSet<String>()
            catalog.optJSONArray("playlists")?.objects().orEmpty().forEach {
                published.add(it.optString("coverSrc"))
            }
            catalog.optJSONObject("virtualFavorites")?.optString("coverSrc")?.let { published.add(it) }
            for (media in program.allMedia()) {
                for (key in listOf("coverSrc", "coverUrl")) {
                    // Missing fields add an empty string to the set.
                    published.add(media.optString(key))
                }
            }
            config.optJSONObject("branding")?.let { branding ->
                for (key in listOf("headerLogoUrl", "loginLogoUrl")) {
                    published.add(branding.optString(key))
                }
            }
            uiPublishedImages = published
            uiImageCatalog = catalog
            uiImageConfig = config
        }
        if (!NativeUiPolicy.imageAllowed(src, api.origin, uiPublishedImages)) {
            done(Bundle.EMPTY)
            return
        }
        val catalog = this.catalog
        val appConfig = this.config
        val sessionId = auth.context.optString("sessionId")
        val cacheKey = "${api.origin}|$sessionId|$src"
        synchronized(uiImageCache) {
            uiImageCache[cacheKey]?.let {
                done(Bundle().apply {
                    putString("src", src)
                    putByteArray("image", it)
                    putString("mime", "image/jpeg")
                })
                return
            }
        }
        val waiters = uiImagePending[cacheKey]
        if (waiters != null) {
            waiters.add(done)
            return
        }
        uiImagePending[cacheKey] = mutableListOf(done)
        try {
            imageIo.execute {
                var encoded: ByteArray? = null
                try {
                    // Read only the bounds first, so that huge images are refused before a full decode.
                    val raw = api.image(src)
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
                    // Each side must be 1 to 12000 pixels and the area at most 64 million.
                    require(bounds.outWidth in 1..12000 && bounds.outHeight in 1..12000)
                    require(bounds.outWidth.toLong() * bounds.outHeight <= 64_000_000L)
                    var sample = 1
                    // Doubles the sample until both sides fit 640: 3000 by 2000 gives 1500, 750,
                    // then 375 by 250 at sample 8.
                    while (bounds.outWidth / sample > 640 || bounds.outHeight / sample > 640) {
                        sample *= 2
                    }
                    val downsampled = BitmapFactory.Options().apply { inSampleSize = sample }
                    val source = requireNotNull(BitmapFactory.decodeByteArray(raw, 0, raw.size, downsampled)) { "image" }
                    var quality = 90
                    try {
                        // Lower the JPEG quality step by step until the result fits the byte cap.
                        do {
                            val out = ByteArrayOutputStream()
                            source.compress(Bitmap.CompressFormat.JPEG, quality, out)
                            encoded = out.toByteArray()
                            // Tries quality 90, 75, 60, 45 and 30, then stops; a result still too
                            // large fails the require.
                            quality -= 15
                        } while (encoded.size > 400 * 1024 && quality >= 30)
                        require(encoded.size <= 400 * 1024)
                    } finally {
                        source.recycle()
                    }
                } catch (e: Exception) {
                    // A failed load is answered below with an empty bundle.
                }
                handler.post {
                    val callbacks = uiImagePending.remove(cacheKey).orEmpty()
                    val bytes = encoded
                    // A result is discarded when session, client, catalog or config changed during
                    // decoding.
                    if (epoch != requestEpoch ||
                        this.api !== api ||
                        !auth.bound ||
                        this.catalog !== catalog ||
                        config !== appConfig ||
                        bytes == null
                    ) {
                        callbacks.forEach { it(Bundle.EMPTY) }
                        return@post
                    }
                    synchronized(uiImageCache) {
                        uiImageCache.put(cacheKey, bytes)
                    }
                    callbacks.forEach {
                        it(
                            Bundle().apply {
                                putString("src", src)
                                putByteArray("image", bytes)
                                putString("mime", "image/jpeg")
                            }
                        )
                    }
                }
            }
        } catch (e: RejectedExecutionException) {
            // A full or shut-down image queue answers every waiter with an empty bundle.
            uiImagePending.remove(cacheKey).orEmpty().forEach { it(Bundle.EMPTY) }
        }
    }

    /**
     * One queued occurrence of an item: token is unique per slot and is the player's media id,
     * startedAt is set once by confirmStart, and finished makes finishSlot report only once.
     */
    private data class Slot(
        val item: ProgramItem,
        val file: File,
        val token: String = UUID.randomUUID().toString(),
        var startedAt: String = "",
        var finished: Boolean = false
    )
}
