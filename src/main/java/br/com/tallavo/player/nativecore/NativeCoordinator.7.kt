package br.com.tallavo.player.nativecore

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class NativeCoordinator(context: Context, private val publish: (Bundle) -> Unit) {
    private var active: Slot? = null

    @Volatile
    private var api: Tg09Api? = null

    private var callMode = false

    @Volatile
    private var callPreparationGeneration = 0L

    private var callPreparing = false

    @Volatile
    private var closed = false

    private var connectedEvents = false

    private var diagnosticBusy = false

    @Volatile
    private var epoch = 0L

    private var historyBusy = false

    private var journal: NativeJournal? = null

    private var lastHistoryFlush = 0L

    private var manualRestartRequired = false

    private var online = false

    private var operationalFault = false

    @Volatile
    private var planningGeneration = 0L

    private var playIntent = false

    private var playlistUnlockUntil = 0L

    private var preparing = 0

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

    private val player: ExoPlayer

    private val handler: Handler

    private val control: ExecutorService

    private val eventThread: ExecutorService

    private val callDownloads: ExecutorService

    private val callRequests: ExecutorService

    private val receipts: ExecutorService

    private val downloads: ThreadPoolExecutor

    private val serial = AtomicLong()

    private val auth: NativeAuthorization

    private val program = NativeProgram()

    private val loginFeedback: NativeLoginFeedback

    private val speech: NativeSpeech

    private val attemptEpochLock = Any()

    private var night: JSONObject

    private var config: JSONObject

    private var catalog: JSONObject

    private var normalVolume: Int

    private val planned = mutableListOf<ProgramItem>()

    private val deferredProgram = ArrayDeque<ProgramItem>()

    private var message: String

    private val ticker: Runnable

    private val uiIo: ExecutorService

    private val imageIo: ThreadPoolExecutor

    private var uiPreferences = JSONObject()

    private var uiNotifications = JSONArray()

    private var uiSavedTexts = JSONArray()

    private var uiHelp: JSONObject

    private var uiHelpResults = JSONArray()

    private var uiHelpMatchType = "not-found"

    private val uiSectionLoaded = mutableMapOf<String, Long>()

    private val uiSectionBusy = mutableSetOf<String>()

    private var playlistOperatorPin = ""

    private var uiPlaylistCounts: Map<String, Int> = emptyMap()

    private val uiDiagnostics = ArrayDeque<JSONObject>()

    private val uiImageCache: MutableMap<String, Bundle>

    private var uiPublishedImages: Set<String> = emptySet()

    private val uiImagePending = mutableMapOf<String, MutableList<(Bundle) -> Unit>>()

    private fun flushHistory() {
        if (!auth.bound || !online || historyBusy) return
        val api = api ?: return
        val store = journal ?: return
        val batch = store.historyBatch()
        if (batch.length() == 0) return
        // Set before submitting and cleared on both the success and failure paths, so only one
        // history batch is in flight at a time.
        historyBusy = true
        lastHistoryFlush = SystemClock.elapsedRealtime()
        // The epoch is captured so each reply is tied to the epoch in force when the batch was
        // sent; close() increments it.
        val generation = epoch
        val context = auth.context.cloneJson().put("events", batch)
        control.execute {
            try {
                val response = api.json("POST", "/api/player/history-batch", context)
                post(generation) {
                    historyBusy = false
                    if (!proof(response.body)) return@post
                    val receipts = response.body.optJSONArray("acceptedEventIds")?.strings()?.toSet()
                        ?: throw ProtocolFailure(500, "MISSING_HISTORY_RECEIPT")
                    // The server may only acknowledge events that were part of this batch.
                    val known = batch.objects().map { it.getString("eventId") }.toSet()
                    if (!known.containsAll(receipts)) throw ProtocolFailure(500, "INVALID_HISTORY_RECEIPT")
                    store.historyAccepted(receipts)
                    // Flush again only when this batch made progress and rows remain, so a server
                    // that accepts nothing does not cause an endless resubmit loop.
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

    private fun handleFailure(error: Exception, request: Boolean) {
        if (error is NativeStorageFailure) {
            storageFailure(error)
            return
        }
        // Any 401, or one of these session or context codes, ends the session instead of being
        // retried.
        if (error is ProtocolFailure && (error.status == 401 || error.code in setOf("SESSION_REVOKED", "SESSION_INVALID", "SESSION_CONTEXT_MISMATCH", "PLAYER_CONTEXT_MISMATCH", "INVALID_CATALOG_CONTEXT", "NIGHT_PRESENCE_EXPIRED"))) {
            endSession("Sessão não autorizada (${error.status}). Entre novamente.", false)
            return
        }
        // Transport errors only mark the link offline; the journal keeps the events for a later
        // flush.
        if (error is TransportFailure) {
            online = false
            connectedEvents = false
            return
        }
        // Exceptions not matched above are dropped without changing state.
        if (error is IllegalStateException && error.message?.contains("history limit") == true) storageFailure(error)
    }

    private fun storageFailure(error: Exception) {
        operationalFault = true
        playIntent = false
        player.pause()
        manualRestartRequired = true
        message = "Armazenamento privado indisponível. Reprodução suspensa para preservar os registros."
        diagnostic("storage_failure", error.javaClass.simpleName)
        state()
    }

    private fun diagnostic(event: String, code: String, item: ProgramItem? = null) {
        val row = JSONObject().put("at", iso()).put("event", event.take(64)).put("code", code.take(64)).put("online", online)
        if (item != null) row.put("mediaId", item.id.take(160)).put("type", item.type.take(40)).put("playbackPlaylistId", item.playbackPlaylistId.take(160))
        uiDiagnostics.addLast(row)
        // Holds at most 160 rows, dropping the oldest first.
        while (uiDiagnostics.size > 160) uiDiagnostics.removeFirst()
        Log.i("TG09Native", "event=$event code=${code.take(64)}")
    }

    /**
     * Each task gets a strictly increasing serial number along with its priority.
     */
    private fun download(priority: Int, block: () -> Unit) = downloads.execute(Task(priority, serial.incrementAndGet(), block))

    fun library(query: String = "", type: String = ""): JSONObject {
        val terms = NativeProgram.key(query)
        // && binds tighter than ||: instant calls need the instantCalls feature, every other type
        // needs search.
        if (!auth.bound || type == "instant_call" && !uiAllowed("instantCalls") || type != "instant_call" && !uiAllowed("search")) return JSONObject().put("items", JSONArray())
        val items = program.allMedia()
            .filter { it.optBoolean("active", true) && (type.isBlank() || it.optString("type") == type) }
            .filter { terms.isBlank() || NativeProgram.key("${it.optString("title")} ${it.optString("artist")}").contains(terms) }
            .take(100)
            .map { NativeUiPolicy.safeMedia(it).put("favorite", program.favorites.contains(it.optString("id"))).put("coverUrl", uiCover(ProgramItem(it))) }
        return JSONObject().put("items", JSONArray(items))
    }

    private fun state() {
        // A missing or unparsable time becomes Long.MAX_VALUE, so nightRequired stays false and
        // nightRemainingMs is Long.MAX_VALUE minus now.
        val deadline = runCatching { Instant.parse(night.optString("deadlineAt")).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
        val check = runCatching { Instant.parse(night.optString("checkAt")).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
        publish(Bundle().apply {
            // Adds hashes of the active token, catalog revision and config, so a change in any of
            // them changes the published revision; the Long sum wraps on overflow.
            putLong("uiRevision", uiRevision + active?.token.hashCode() + catalog.optString("revisionToken").hashCode() + config.toString().hashCode())
            putString("message", message)
            putBoolean("authenticated", auth.bound && !loginFeedback.busy)
            putString("radio", config.optJSONObject("radio")?.optString("displayName").orEmpty())
            loginFeedback.writeTo(this)
            putString("connection", if (online) "online" else "offline")
            putBoolean("sse", connectedEvents)
            putBoolean("nightRequired", auth.bound && !nightSuspended() && !night.optBoolean("confirmed") && now() >= check && now() < deadline)
            putLong("nightRemainingMs", (deadline - now()).coerceAtLeast(0))
            putBoolean("shutdown", shutdownActive())
            putString("features", config.optJSONObject("player")?.optJSONObject("features")?.toString() ?: "{}")
            putInt("volume", normalVolume)
            putString("origin", api?.origin ?: savedOrigin())
            putBoolean("callActive", callMode || callPreparing || uiTtsRequestBusy)
        })
    }

    fun close() {
        // closed and epoch change together under the lock, so anything reading them under the same
        // lock sees both updates or neither.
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
        uiSectionBusy.clear()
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

    private fun bindUi(directory: File) {
        resetUi()
        try {
            uiStore = NativeUiStore(directory)
            // If the store cannot be read, preferences stay as the empty object resetUi set, so
            // favorites start empty.
            uiPreferences = uiStore!!.snapshot()
        } catch (error: Exception) {
            message = "A rádio está pronta, mas não foi possível ler as preferências locais."
        }
        program.favorites.clear()
        program.favorites += uiPreferences.optJSONArray("favorites")?.strings().orEmpty()
        val music = program.allMedia().filter { it.optString("type") == "music" }.map { it.optString("id") }.toSet()
        // Favorites are kept only for music IDs present in the current program.
        program.favorites.retainAll(music)
        uiRevision += 1
        if (NativeUiPolicy.feature(config, "notifications")) loadUiSection("notifications")
    }

    private fun saveUiPreferences() {
        val safe = NativeServerPreferences.localState(
            uiPreferences.cloneJson().put("favorites", JSONArray(program.favorites.toList()))
        )
        uiStore?.save(safe)
        uiPreferences = safe
        uiRevision += 1
    }

    private fun rememberUiHistory(item: JSONObject) {
        try {
            uiStore?.history(item)
            // Without a store, the previous preferences are kept.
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

    private fun uiRebuildUpcoming() {
        planningGeneration++
        preparing = 0
        deferredProgram.clear()
        // Keeps retail media, calls, gongs and anything with an event key; every other planned
        // item is discarded and replanned.
        planned.removeAll { it.type != "retail_media" && it.eventKey.isBlank() && it.type != "call" && it.type != "gong" }
        // While a call is active or being prepared, the player queue is left untouched.
        if (!callMode && !callPreparing && player.mediaItemCount > 0) {
            // Drop queued items after the current one unless they carry an occurrence or event key.
            val first = player.currentMediaItemIndex + 1
            // Iterates from the end so removing an item never shifts the indices still to be
            // visited; the current item and everything before it are kept.
            for (i in player.mediaItemCount - 1 downTo first) {
                val item = player.getMediaItemAt(i).localConfiguration?.tag as? Slot?
                if (item?.item?.occurrenceId.isNullOrBlank() && item?.item?.eventKey.isNullOrBlank()) player.removeMediaItem(i)
            }
        }
        protect()
        fillQueue()
        uiRevision += 1
        state()
    }
}
