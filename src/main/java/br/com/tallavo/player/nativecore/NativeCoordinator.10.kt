package br.com.tallavo.player.nativecore

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class NativeCoordinator(
    context: Context,
    sessionToken: String?,
    startupAction: String?,
    shellVersion: String
) {
    private val context = context.applicationContext
    private val callRequests = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tg09-call-submit").apply { priority = Thread.MIN_PRIORITY }
    }
    /**
     * this.context is the application context from the line above, not the constructor parameter,
     * so auth holds no shorter-lived context either.
     */
    private val auth = NativeAuthorization(this.context, sessionToken, startupAction)

    private fun unlockPlaylists(pin: String, onUnlocked: () -> Unit) {
        val api = api ?: return
            val epoch = epoch
        if (pin.isBlank()) {
            uiMessage("Informe o PIN das Configura\u00e7\u00f5es."); return
        }
        if (!online) {
            uiMessage("Conecte \u00e0 r\u00e1dio para desbloquear as playlists."); return
        }
        val appContext = context
        // A server check of the settings PIN is needed only when settings are restricted and no
        // PIN is stored locally.
        val needsSettingsPin = NativeOperatorPolicy.playlistManualLevel("settings") !=
            NativeOperatorPolicy.MANUAL_LEVEL_NONE &&
            !SettingsVault(appContext).hasPin()
        // The player's own lock takes precedence. The catalog's lock is used only when the player
        // has none, the same rule playlistLocked applies.
        val lock = config.optJSONObject("player")?.optJSONObject("playlistLock")
            ?: catalog.optJSONObject("playlistLock")
        val lockEnabled = lock?.optBoolean("enabled") == true ||
            lock?.optBoolean("locked") == true
        val needsOperatorPin = NativeOperatorPolicy.playlistManualLevel("playlistLock") !=
            NativeOperatorPolicy.MANUAL_LEVEL_NONE && lockEnabled
        if (!needsSettingsPin && !needsOperatorPin) {
            onUnlocked(); return
        }
        // This JSON shadows the context field. SettingsVault above was given appContext before the
        // shadowing.
        val context = JSONObject()
            .put("request", NativeRequestContext.stable())
            .put("sessionId", auth.context.optString("sessionId"))
            .put("playerId", auth.context.optString("playerId"))
            .put("deviceId", auth.context.optString("deviceId"))
        uiIo.execute {
            try {
                if (needsSettingsPin) {
                    // Each request gets its own copy of the context, so "pin" and "operatorPin"
                    // never appear in the same body.
                    api.json(
                        "POST",
                        "/api/player/verify-settings-pin",
                        cloneJson(context).put("pin", pin)
                    )
                }
                if (needsOperatorPin) {
                    api.json(
                        "POST",
                        "/api/player/playlist-lock/verify",
                        cloneJson(context).put("operatorPin", pin)
                    )
                }
                // Both checks ran without throwing, so the unlock is granted. If the first check
                // fails, the second is never sent and nothing is unlocked.
                post(epoch) {
                    // The session's api may have been replaced while the check ran. A result from
                    // an older api is dropped, so the stored PIN and unlock window are never set
                    // for it.
                    if (this.api !== api) return@post
                    playlistOperatorPin = pin
                    // The unlock lasts 300_000 ms, which is 5 minutes on the monotonic clock.
                    // Wall-clock changes cannot extend or cut it short.
                    playlistUnlockUntil = SystemClock.elapsedRealtime() + 300_000L
                    onUnlocked()
                }
            } catch (error: Exception) {
                post(epoch) { if (this.api === api) uiFailure(error) }
            }
        }
    }

    @Volatile
    private var api: Tg09Api? = null
    @Volatile
    private var epoch = 0L
    private var journal: NativeJournal? = null
    private var manualRestartRequired = false
    private var online = false
    private var uiPlaylistSaveBusy = false
    private var uiRevision = 0L
    private var uiTtsRequestBusy = false
    private var uiUnread = 0
    private val program = NativeProgram()
    private var config = JSONObject()
    private var catalog = JSONObject()
    private var message = ""
    private val uiIo: ExecutorService = Executors.newSingleThreadExecutor()
    private var uiNotifications = JSONArray()
    private var uiSavedTexts: JSONArray? = null
    private var uiHelp: JSONObject? = null
    private var uiHelpResults: JSONArray? = null
    private var uiHelpMatchType: String? = null
    private var uiHelpSearchRevision = 0L
    private var playlistOperatorPin = ""
    private var playlistUnlockUntil = 0L
    private val uiSectionLoaded = HashMap<String, Long>()
    private val uiSectionBusy = HashSet<String>()

    private fun playlistLocked(): Boolean {
        val player = config.optJSONObject("player")
        val effective = player?.optJSONObject("playlistLock")
        val source = if (player != null && effective != null) {
            effective
        } else {
            catalog.optJSONObject("playlistLock")
        }
        return source?.optBoolean("enabled") == true || source?.optBoolean("locked") == true
    }

    private fun toggleUiPlaylist(playlistId: String) {
        // Only one selection save may be in flight. The flag is cleared on success and on failure,
        // but only for the api that started it.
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
            // The body is built before going async, so an invalid selection is reported right away
            // and the busy flag is never set.
            request = NativeServerPreferences.selectionToggleBody(
                config,
                catalog,
                playlistId,
                auth.context,
                if (SystemClock.elapsedRealtime() < playlistUnlockUntil) {
                    // The operator PIN is sent only while the unlock window is open. After it
                    // expires, an empty PIN is sent instead.
                    playlistOperatorPin
                } else {
                    ""
                }
            )
        } catch (error: Exception) { uiMessage(error.message ?: "Seleção inválida."); return }
        uiPlaylistSaveBusy = true
        val coordinator = this
        uiMessage("Salvando seleção na rádio…")
        uiIo.execute {
            try {
                val body = api.json("POST", "/api/player/playlists", request).body
                coordinator.post(epoch) {
                    if (coordinator.api !== api) { return@post }
                    coordinator.uiPlaylistSaveBusy = false
                    try {
                        val updated = NativeServerPreferences.applySelection(
                            coordinator.config,
                            coordinator.catalog,
                            body
                        )
                        coordinator.config = updated.first
                        coordinator.catalog = updated.second
                        coordinator.program.apply(coordinator.config, coordinator.catalog)
                        coordinator.uiRebuildUpcoming()
                        coordinator.uiMessage("Seleção de playlists salva na rádio.")
                    } catch (_: IllegalArgumentException) {
                        coordinator.uiMessage("A seleção mudou durante a atualização. Sincronizando a rádio; confira e tente novamente.")
                        coordinator.refresh()
                    }
                }
            } catch (error: Exception) {
                coordinator.post(epoch) {
                    if (coordinator.api === api) {
                        coordinator.uiPlaylistSaveBusy = false
                        coordinator.uiFailure(error)
                        // A 409 means the server's selection moved on, so a refresh follows the
                        // failure message.
                        if (error is ProtocolFailure && error.status == 409) {
                            coordinator.refresh()
                        }
                    }
                }
            }
        }
    }

    private fun uiNetwork(operation: String, body: JSONObject, done: (JSONObject) -> Unit) {
        val api = api ?: return
        val epoch = epoch
        if (!online) { uiMessage("Esta operação precisa de conexão com a rádio."); return }
        // Keys from body are written after the auth context. A key present in both takes the value
        // from body.
        val request = cloneJson(auth.context).also { target ->
            val fields = body.keys()
            while (fields.hasNext()) { val key = fields.next(); target.put(key, body.get(key)) }
        }
        val coordinator = this
        uiIo.execute {
            try {
                val identifier = body.optString("id")
                // The id is percent-escaped so that it forms a single path segment.
                val encoded = Uri.encode(identifier)
                // The route is resolved on the worker, so an unsupported operation surfaces
                // through uiFailure rather than throwing to the caller.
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
                        // The body's "pin" is also sent as "masterPin". The original "pin" key
                        // stays in the request too.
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
                coordinator.post(epoch) { if (coordinator.api === api) done(response) }
            } catch (error: Exception) {
                coordinator.post(epoch) { if (coordinator.api === api) uiFailure(error) }
            }
        }
    }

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
        // The digest covers both the route and the serialized body. The same body sent to another
        // route gets a different digest.
        val canonical = "$route|$body"
        val requestedAt = now()
        val digest = canonical.toByteArray(Charsets.UTF_8).sha256()
        val idempotency = sessionJournal.ttsRequestId(digest, requestedAt)
        val request = cloneJson(auth.context)
        val fields = body.keys(); while (fields.hasNext()) { val key = fields.next(); request.put(key, body.get(key)) }
        // requestId comes from the journal for this digest and time, which lets the server
        // recognize a repeated submission.
        request.put("delivery", "command").put("ttsProtocol", 1).put("requestId", idempotency)
        uiTtsRequestBusy = true
        val coordinator = this
        uiMessage("Preparando a chamada. A programação continua tocando…")
        // Calls use their own low-priority thread, so they never wait behind section loads or
        // saves queued on uiIo.
        callRequests.execute {
            try {
                val accepted = playerApi.json("POST", route, request).body
                coordinator.post(activeEpoch) {
                    if (coordinator.api !== playerApi) return@post
                    coordinator.uiTtsRequestBusy = false
                    val command = accepted.optString("commandId")
                    // A response carrying neither commandId nor callId is not treated as accepted,
                    // and the journal is not marked.
                    if (command.isBlank() && accepted.optString("callId").isBlank()) {
                        coordinator.uiMessage("A plataforma não confirmou a chamada. A programação continua tocando."); return@post
                    }
                    sessionJournal.ttsRequestAccepted(digest, coordinator.now())
                    coordinator.pollCommands()
                    coordinator.uiMessage("Chamada preparada e aguardando execução.")
                }
            } catch (error: Exception) {
                coordinator.post(activeEpoch) {
                    if (coordinator.api === playerApi) {
                        coordinator.uiTtsRequestBusy = false
                        coordinator.uiFailure(error)
                    }
                }
            }
        }
    }

    private fun uiFailure(error: Exception) {
        // A 401 ends the session instead of showing a message. Other statuses, or no status at
        // all, map to a message.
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

    private fun loadUiSection(key: String) {
        // "studio" and "savedTexts" are aliases that share the "help" and "calls" data and
        // throttle entries.
        val requested = if (key == "studio") "help" else if (key == "savedTexts") "calls" else key
        if (!auth.bound || !NativeUiPolicy.section(config, requested) || !online || requested !in setOf("help", "notifications", "calls")) return
        if (requested == "calls" && !uiAllowed("virtualAnnouncer")) return
        // Each section is fetched at most once per minute and never twice at the same time.
        val nowMs = SystemClock.elapsedRealtime()
        // A missing entry defaults to -60_000, so a first load always passes, since
        // elapsedRealtime is never negative. The busy set is only touched once the time check
        // passes.
        if (nowMs - (uiSectionLoaded[requested] ?: -60_000L) < 60_000L || !uiSectionBusy.add(requested)) return
        val api = api ?: return
        val epoch = epoch
        val coordinator = this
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
                // Notices are fetched in the same task. If either request fails, the whole section
                // fails and nothing is replaced.
                val notices = if (requested == "notifications") {
                    api.json("GET", "/api/player/notices").body.optJSONArray("items") ?: JSONArray()
                } else JSONArray()
                coordinator.post(epoch) {
                    if (coordinator.api !== api) return@post
                    uiSectionBusy.remove(requested)
                    uiSectionLoaded[requested] = SystemClock.elapsedRealtime()
                    when (requested) {
                        "notifications" -> {
                            val requests = body.optJSONArray("items")?.objects() ?: emptyList()
                            // Notices are reshaped to the request fields (query, response, status)
                            // so both can be listed together.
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
                            // Unread is the server's count of requests plus every notice, read or
                            // not.
                            uiUnread = body.optInt("unread", 0) + notices.length()
                            if (uiAllowed("favorites")) {
                                for (item in uiNotifications.objects()) {
                                    val media = item.optJSONObject("approvedMedia")
                                    if (item.optString("status") != "approved" || media == null) continue
                                    val id = media.optString("id")
                                    if (id.isNotBlank() && program.favorites.add(media.getString("id"))) changed = true
                                }
                                // Preferences are saved and the schedule rebuilt only when a new
                                // favorite was added. A failure there is swallowed, and the
                                // notifications stay updated.
                                if (changed) runCatching {
                                    saveUiPreferences()
                                    uiRebuildUpcoming()
                                }
                            }
                        }

                        "calls" -> uiSavedTexts = body.optJSONArray("items") ?: JSONArray()
                        "help" -> {
                            // A new help body invalidates earlier search results. The revision
                            // bump and reset to "not-found" clear them.
                            uiHelp = body; uiHelpSearchRevision += 1
                            uiHelpResults = JSONArray(); uiHelpMatchType = "not-found"
                        }
                    }
                    uiRevision += 1
                    state()
                }
            } catch (error: Exception) {
                coordinator.post(epoch) {
                    // On failure, no load time is recorded, so the section can be retried
                    // immediately.
                    uiSectionBusy.remove(requested)
                    if (coordinator.api === api) uiFailure(error)
                }
            }
        }
    }

}
