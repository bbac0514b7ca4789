package br.com.tallavo.player.nativecore

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Coordinates native playback: validating queued program items, filling the player
// queue, preparing the reserve, and moving between playing slots.
class NativeCoordinator(
    private val context: Context,
) {
    private companion object {
        const val LOCAL_PREPARE_TTL_MS = 60_000L
    }

    private val player: ExoPlayer = ExoPlayer.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    private val auth = NativeAuthorization(context)
    private val program = NativeProgram(context)
    @Volatile
    private var protectedItems: List<ProgramItem> = emptyList()
    @Volatile
    private var epoch = 0L
    @Volatile
    private var planningGeneration = 0L
    @Volatile
    private var closed = false
    private val unavailable = mutableMapOf<String, Long>()
    private var preparing = 0
    private var playIntent = false
    private var manualRestartRequired = false
    @Volatile
    private var priorityDownload = false
    private var reservePreparing = false
    private var callMode = false
    private var callPreparing = false
    private var callBookmark = emptyList<Slot>()
    private var active: Slot? = null
    private var online = false
    private var operationalFault = false
    private var reserveRetryAt = 0L
    private var journal: NativeJournal? = null
    private var cache: NativeCache? = null
    private var retail: NativeRetail? = null
    private var config = JSONObject()
    private var catalog = JSONObject()
    private var promotedEventKey = ""
    private var promotedRetail = ""
    private var message = "Carregando..."

    private fun valid(item: ProgramItem, alreadyAudible: Boolean = false): Boolean {
        if (!auth.permitsLocal() || !NativeCommandPolicy.itemTimely(item, now())) return false
        // If the catalog names playlists, the reserved-start policy applies. Otherwise only the
        // cache policy for the item type is checked.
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
        // Retail occurrences are decided solely by the retail rules for the current campaigns.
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
        // Any change to src, checksum or asset version, checksum or size makes the queued copy
        // invalid.
        val similar = media.optString("src") == item.src && media.optString("sha256") == item.raw.optString("sha256") && listOf("assetVersion", "assetSha256", "assetSize").all { media.optString(it) == item.raw.optString(it) }
        // Music that is already audible keeps playing while its media stays active, even if its
        // schedule no longer applies.
        return similar && ((alreadyAudible && item.type == "music" && media.optBoolean("active", true)) || program.eligible(media, instant(), !online))
    }

    private fun offlineStartAllowed(type: String, alreadyAudible: Boolean = false): Boolean =
        NativeOfflinePolicy.mayStart(config.optJSONObject("player")?.optString("cachePolicy", "all_audio") ?: "all_audio", type, online, alreadyAudible)

    private fun slots(): List<Slot> =
        (0 until player.mediaItemCount).mapNotNull { (player.getMediaItemAt(it).localConfiguration?.tag as? Slot) }

    private fun protect() {
        // Read from download threads through prune(), so that queued, bookmarked, planned and
        // deferred media are not evicted while still needed.
        protectedItems = (slots() + callBookmark).map { it.item } + planned + deferredProgram
    }

    private fun deferProgramPreparation() {
        // Only plain program items are kept for later. Calls, gongs, retail media and events are
        // dropped. The identity check stops the same instance from being queued twice.
        planned.filterTo(deferredProgram) { item ->
            item.type !in setOf("call", "gong", "retail_media", "event") &&
                item.eventKey.isBlank() &&
                deferredProgram.none { it === item }
        }
        // Bumping the generation makes in-flight downloads cancel and their posted results get
        // ignored.
        planningGeneration += 1
        preparing = 0
        planned.clear()
    }

    private fun availableMedia(media: JSONObject): Boolean {
        if ((unavailable[NativeProgram.physicalKey(media)] ?: 0L) > SystemClock.elapsedRealtime()) return false
        // Offline, only media already in the cache counts as available.
        return online || cache?.cached(ProgramItem(media)) != null
    }

    private val planned = mutableListOf<ProgramItem>()
    private val deferredProgram = ArrayDeque<ProgramItem>()

    private fun fillQueue() {
        if (!auth.bound || !auth.permitsLocal() || callMode || callPreparing || shutdownActive() || priorityDownload || operationalFault) return
        val media = cache ?: return
        // Drop the slots already played so the item count covers only the current and upcoming
        // media.
        if (player.currentMediaItemIndex > 0 && player.currentMediaItemIndex < player.mediaItemCount) player.removeMediaItems(0, player.currentMediaItemIndex)
        // Keep three items ahead, counting in-flight downloads. For example, 1 queued and 1
        // preparing gives needed = 1; an overfull queue gives 0, never negative.
        val needed = (3 - player.mediaItemCount - preparing).coerceAtLeast(0)
        val batch = mutableListOf<ProgramItem>()
        repeat(needed) {
            var item: ProgramItem? = null
            // Deferred items go first. Any that no longer pass valid() are dropped from the deque,
            // not put back.
            while (deferredProgram.isNotEmpty() && item == null) {
                val deferred = deferredProgram.removeFirst()
                if (valid(deferred)) item = deferred
            }
            // Items already queued or planned are passed in so the same item is not picked twice.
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
        // Snapshots for the download thread. A new epoch or planning generation makes both the
        // cancel check and the posted result stale.
        val currentEpoch = epoch
        val currentPlanningGeneration = planningGeneration
        batch.forEach { item ->
        download(10) {
            try {
                media.prune(protectedItems)
                val file = media.prepare(item) {
                    priorityDownload || closed || epoch != currentEpoch || currentPlanningGeneration != planningGeneration
                }
                post(currentEpoch) {
                    // A newer generation has already reset preparing to 0 and cleared planned, so
                    // applying this result would count it twice.
                    if (currentPlanningGeneration != planningGeneration) return@post
                    preparing = (preparing - 1).coerceAtLeast(0)
                    planned.remove(item)
                    // Checked again after the download, since time, authorization, connectivity or
                    // call mode may have changed while it ran.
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
                    if (error !is CancellationException) {
                        // Only real failures put the physical media aside for 60 s, so
                        // availableMedia() skips it. Cancellations do not.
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

    private fun prepareReserve() {
        // The reserve downloads only when online, the queue holds three items and no program
        // download is pending, so program items always come first.
        if (
            !online || !auth.permitsLocal() || operationalFault || reservePreparing ||
            priorityDownload || callMode || callPreparing || preparing > 0 ||
            player.mediaItemCount < 3 || SystemClock.elapsedRealtime() < reserveRetryAt
        ) return
        val media = cache ?: return
        val reserve = program.safetyMedia().take(10)
        media.setReserve(reserve)
        // Only one uncached reserve item is fetched per call; later calls pick up the next one.
        val item = reserve.firstOrNull { media.cached(it) == null } ?: return
        reservePreparing = true
        val currentEpoch = epoch
        val catalogSnapshot = catalog
        download(30) {
            try {
                // The catalog is compared by identity, so any replaced catalog cancels this
                // download.
                media.prepare(item) { closed || epoch != currentEpoch || priorityDownload || catalog !== catalogSnapshot || !auth.permitsLocal() }
                post(currentEpoch) {
                    reservePreparing = false
                    if (catalog === catalogSnapshot) media.setReserve(reserve)
                }
            } catch (error: Exception) {
                post(currentEpoch) {
                    reservePreparing = false
                    // A cancelled attempt retries after 3 s, while a real failure waits 60 s.
                    reserveRetryAt = SystemClock.elapsedRealtime() + if (error is CancellationException) 3_000L else 60_000L
                    if (error !is CancellationException) {
                        diagnostic("reserve_prepare_failed", if (error is ProtocolFailure) "http_${error.status}" else "network_unavailable", item)
                    }
                }
            }
        }
    }

    private fun transition(next: Slot?, reason: Int) {
        // Repeated events for the same slot are ignored, so a slot is never finished twice.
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
        // Slots saved in the call bookmark are left open so they can resume once the call ends.
        active?.takeIf { it.token !in callBookmark.map(Slot::token) }?.let {
            if (!it.finished) finishSlot(
                it,
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) "Executado" else "Interrompido",
            )
        }
        active = next
        // A slot that is no longer valid is closed as unavailable. Skipping past it is posted, and
        // it runs only if this slot is still active by then.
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

    private fun confirmStart() {
        val slot = active ?: return
        // startedAt is set at most once and only while the player is actually playing, so a slot
        // that never became audible never counts as started.
        if (!player.isPlaying || slot.startedAt.isNotBlank() || !valid(slot.item)) return
        slot.startedAt = iso()
        // Only regular program items advance the program sequence.
        if (slot.item.type !in setOf("gong", "call", "event", "instant_call", "retail_media")) {
            program.noteStarted(slot.item)
        }
        // If the retail start cannot be recorded, this is treated as a storage failure and the
        // start is not reported.
        if (slot.item.occurrenceId.isNotBlank() && retail?.started(slot.item.occurrenceId) != true) {
            storageFailure(NativeStorageFailure())
            return
        }
        diagnostic("started", slot.item.type, slot.item)
    }

    private fun finishActive(status: String) { active?.let { finishSlot(it, status) } }

    private fun finishSlot(slot: Slot, status: String) {
        if (slot.finished) return
        slot.finished = true
        diagnostic("finished", status, slot.item)
        // Gongs leave no history, acknowledgement or retail record.
        if (slot.item.type == "gong") return
        // "Executado" counts only if the slot actually started. Otherwise history records it as
        // "Indisponível".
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
        // Synthesized speech files are used once and deleted after their slot finishes.
        if (slot.file.parentFile?.name == "native-speech") slot.file.delete()
    }

    private fun ended() {
        if (!auth.bound) return
        finishActive("Executado")
        // When a call is on, ending the playlist restores the saved queue instead of refilling it.
        if (callMode) { restoreAfterCall(); return }
        active = null
        player.clearMediaItems()
        fillQueue()
        state()
    }
}
