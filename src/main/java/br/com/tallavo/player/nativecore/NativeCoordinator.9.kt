package br.com.tallavo.player.nativecore

import android.os.SystemClock
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

class NativeCoordinator(
    private val auth: NativeAuthorization,
    private val program: NativeProgram,
    private val uiIo: ExecutorService,
) {
    @Volatile private var api: Tg09Api? = null
    private var online = false
    private var playlistUnlockUntil = 0L
    private var config = JSONObject()
    private var catalog = JSONObject()
    private val uiSectionLoaded = mutableMapOf<String, Long>()
    private var activeUiSection = ""

    private var uiRevision = 0L
    private var uiOverrideUntil = 0L
    private var uiHelp = JSONObject()
    private var uiHelpResults = JSONArray()
    private var uiHelpMatchType = "not-found"
    private var uiHelpSearchRevision = 0L

    @Volatile private var epoch = 0L

    fun uiAction(action: String, id: String, payload: JSONObject, pin: String) {
        if (!auth.bound) return uiMessage("Entre na rádio para continuar.")
        when (action) {
            "select_playlist" -> {
                if (!uiAllowed("playlistSelection"))
                    return uiMessage("As playlists são definidas pela administração desta rádio.")
                val playlists = catalog.optJSONArray("playlists")?.objects().orEmpty()
                // An id match wins; a name match counts only when exactly one playlist has that
                // name.
                val target = playlists.firstOrNull { it.optString("id") == id }
                    ?: playlists.singleOrNull { it.optString("name") == id }
                // "Favoritas" is accepted without a catalog entry only when favorites are allowed;
                // anything else unmatched is silently ignored.
                val selected = target?.optString("id")
                    ?: id.takeIf { it == "Favoritas" && uiAllowed("favorites") }
                    ?: return
                // When policy blocks selection, the toggle runs only after a successful unlock.
                if (!NativeUiPolicy.canSelect(config, SystemClock.elapsedRealtime(), playlistUnlockUntil)) {
                    unlockPlaylists(payload, pin) { toggleUiPlaylist(selected) }
                } else {
                    toggleUiPlaylist(selected)
                }
            }
            "priority" -> {
                priorityMusic(id)
                // Upcoming is rebuilt only if the id actually ended up in the priority list.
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
                // The matcher runs off-thread on a copy, so later changes to uiHelp do not reach
                // it.
                val snapshot = cloneJson(uiHelp)
                // The epoch at request time goes to post, so a result can be tied to the epoch it
                // started in.
                val token = epoch
                // Each search takes a new revision, and a result is applied only if no newer
                // search has started since, so slow results cannot overwrite newer ones.
                val revision = ++uiHelpSearchRevision
                uiIo.execute {
                    val search = NativeHelpMatcher.search(query, snapshot, categoryId)
                    post(token) {
                        if (revision != uiHelpSearchRevision) return@post
                        uiHelpMatchType = search.optString("type", "not-found")
                        // An "answer" result carries one article with its body; candidate lists
                        // carry an empty answer.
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
                // An article is shown only if it is active and its category is not marked
                // inactive; with no categories array it is allowed.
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
                // Favorites and selected playlists are copied before the change so a failed save
                // restores both.
                val backupFavorites = program.favorites.toSet()
                val backupPlaylists = program.selectedPlaylists.toSet()
                // add returns false if the id is already a favorite, so the same action adds or
                // removes it.
                if (!program.favorites.add(id)) program.favorites.remove(id)
                try {
                    saveUiPreferences()
                    program.priorityIds.removeAll { it == id }
                    // A newly added favorite is queued once at the end of the priority list; a
                    // removed one is taken off it.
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
                // "studio" is tracked as the "help" section but still loaded under its own name.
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
                if (action in setOf("notice_confirm", "notifications_read", "notice_displayed") && !uiAllowed("notifications")) return
                if (action == "music_request" && !uiAllowed("search")) return
                if (action in setOf("shortcut_save","shortcut_delete") && !uiAllowed("virtualAnnouncer")) return
                // With the "shortcuts" TTS policy the shortcut list cannot be changed from the player.
                if (action in setOf("shortcut_save", "shortcut_delete")
                    && config.optJSONObject("player")?.optJSONObject("ttsPolicy")?.optString("mode") == "shortcuts") return
                if (action == "partial_save" && !NativeUiPolicy.visible(config, "partialMusic")) return
                if (action == "admin_override" && !NativeUiPolicy.visible(config, "restriction")) return
                // An administrative override is never sent without a PIN.
                if (action == "admin_override" && pin.isBlank()) return
                // The payload is copied so adding pin and id does not change the caller's object.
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
                            // The loaded marker is dropped so the calls section is fetched again
                            // after a change.
                            uiSectionLoaded.remove("calls")
                            loadUiSection("calls")
                        }
                        "admin_override" -> {
                            val current = NativeSchedule.parts(instant(), program.zone)
                            val end = operationRule("shutdown")?.optString("end")
                            val close = NativeSchedule.minutes(end, 1440) ?: 1440
                            // Minutes left until the shutdown rule's end, wrapping to the next day
                            // when the end is at or before now; with no rule the end is 1440, the
                            // day's last minute. Example: close 1380, current.minute 1350 gives
                            // 30.
                            val inMinutes = (close - current.minute).let { if (it <= 0) it + 1440 else it }
                            // The remaining seconds of the current minute and the milliseconds of
                            // the current second are subtracted. Example: 30 minutes at second 15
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

    private fun unlockPlaylists(payload: JSONObject, pin: String, done: () -> Unit) {
        if (!online) return uiMessage("Esta operação precisa de conexão com a rádio.")
        // The volatile field is read once so the background request uses one consistent instance.
        val api = api ?: return
        val generation = epoch
        val context = cloneJson(auth.context)
        val requiresPin = config.optJSONObject("player")?.optBoolean("playlistPinRequired") == true
        val lockedPlaylists = playlistLocked()
        // Separate settings and operator PINs fall back to the single PIN when not given.
        val settingsPin = payload.optString("settingsPin").ifBlank { pin }
        val operatorPin = payload.optString("operatorPin").ifBlank { pin }
        // Each required PIN is checked before any request, so a missing one is reported without
        // using the network.
        if (requiresPin && settingsPin.isBlank()) return uiMessage("Informe o PIN solicitado para alterar as playlists.")
        if (lockedPlaylists && operatorPin.isBlank()) return uiMessage("Informe o PIN solicitado para alterar as playlists.")
        uiIo.execute {
            unlockPlaylistsRequest(requiresPin, api, context, settingsPin, lockedPlaylists, operatorPin, generation, done)
        }
    }

}
