/*
 * StationStandIn: a plain stand-in for the station platform, for the tests and the start command.
 * It is NOT the real server. It serves, over HTTPS on localhost (a port chosen at start), only the
 * endpoints that Tg09Api and NativeCoordinator call, in the shapes they read. Its answers are
 * computed from what it is sent and from its data file, stubs/station.json (one radio and its
 * account, config, catalog, help centre, notifications, notices and saved texts). Media are plain
 * WAV tones and covers/logos plain images, all made here at run time. R2 delivery (media-resolve,
 * aux-audio-resolve) is left out. The platform's operators act through the Kotlin methods below.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class StationStandIn(
    dataFile: File = File("stubs/station.json"),
    keyStore: File = File("target/stub-tls/server.p12"),
    keyStorePassword: String = "changeit",
) : AutoCloseable {
    private class Session(val id: String, val token: String, val namespace: String) {
        /** "" while active, else "logout" or "revoked". */
        @Volatile var endedBy = ""
    }
    private class Stream(val session: Session) {
        val queue = LinkedBlockingQueue<Pair<String, JSONObject>>()
        @Volatile var dropped = false
    }
    private class Reply(
        val status: Int,
        val json: JSONObject? = null,
        val bytes: ByteArray? = null,
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
        val stream: Stream? = null,
    )

    private val lock = Any()
    private val data = JSONObject(dataFile.readText())
    private val account = data.getJSONObject("account")
    val radioId: String = account.getString("radioId")
    val deviceId: String = account.getString("deviceId")
    val login: String = account.getString("login")
    val password: String = account.getString("password")

    private val sessions = LinkedHashMap<String, Session>()
    private val commands = mutableListOf<JSONObject>()
    private val ttsCalls = mutableListOf<JSONObject>()
    private val ttsAnswers = mutableMapOf<String, JSONObject>()
    private val ttsAudio = mutableMapOf<String, ByteArray>()
    private val diagnosticRequests = mutableListOf<JSONObject>()
    private val streams = mutableListOf<Stream>()
    private val audioCache = mutableMapOf<String, ByteArray>()
    private val imageCache = mutableMapOf<String, ByteArray>()
    private val history = LinkedHashMap<String, JSONObject>()
    private val statusSamples = mutableListOf<JSONObject>()
    private val commandAcks = mutableListOf<JSONObject>()
    private val ttsReceipts = mutableListOf<JSONObject>()
    private val diagnosticAnswers = mutableListOf<JSONObject>()
    private val noticesDisplayed = mutableListOf<String>()
    private val noticesConfirmed = mutableListOf<String>()
    private val logouts = mutableListOf<String>()
    private val requests = mutableListOf<JSONObject>()
    private val random = SecureRandom()

    /** While true every request is dropped unanswered and event streams end: the platform is unreachable. */
    @Volatile var unreachable = false
    @Volatile private var stopped = false
    private val pool = Executors.newCachedThreadPool { Thread(it, "station-stand-in").apply { isDaemon = true } }
    private val server: HttpsServer
    val port: Int
    /** The origin the app's origin setting points at. */
    val origin: String

    init {
        System.setProperty("java.awt.headless", "true")
        val pin = keyStorePassword.toCharArray()
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { keyStore.inputStream().use { load(it, pin) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pin) }
        // The JVM's preferred TLS provider: under Robolectric that is Conscrypt, with which the
        // JDK's own TLS engine cannot start (it cannot read Conscrypt's EC parameters).
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        port = server.address.port
        origin = "https://localhost:$port"
        // The media files, covers and logos are made now, at start.
        synchronized(lock) {
            audioItems(data.getJSONObject("catalog")).forEach { audio(it) }
            publishedImages().forEach { image(it) }
        }
    }

    // ---- operator API (in-process, for tests and the launcher) ----

    /** Reads or changes the station data (keys config, catalog, helpCenter, notifications, notices,
     * savedTexts, nightPresence) under the server's lock. Call [announce] after a change the app should hear of. */
    fun <T> edit(block: (JSONObject) -> T): T = synchronized(lock) { block(data) }

    /** Sends a server event (config, catalog, help-center, notices, notifications…) to every open stream. */
    fun announce(event: String, body: JSONObject = JSONObject()) = synchronized(lock) { broadcast(event, body.put("radioId", radioId)) }

    /** Queues a command as given; id, radioId (this radio) and expiresAt (in 10 minutes) are filled only when absent. */
    fun queueCommand(command: JSONObject): JSONObject = synchronized(lock) {
        val queued = copy(command)
        if (!queued.has("id")) queued.put("id", "cmd-${hex(6)}")
        if (!queued.has("radioId")) queued.put("radioId", radioId)
        if (!queued.has("expiresAt")) queued.put("expiresAt", Instant.now().plusSeconds(600).toString())
        commands += queued.put("createdAt", Instant.now().toString())
        broadcast("command", JSONObject().put("commandId", queued.getString("id")).put("type", queued.optString("type")))
        copy(queued)
    }

    fun queueInstantCall(mediaId: String) = queueCommand(JSONObject().put("type", "instant_call").put("mediaId", mediaId))

    fun queueTtsCall(text: String, voice: String = "female") =
        queueCommand(JSONObject().put("type", "tts_call").put("text", text).put("voice", voice).put("title", "Locutor Virtual"))

    fun publishNotice(title: String, message: String): String = synchronized(lock) {
        val id = "nt-${hex(4)}"
        data.getJSONArray("notices").put(JSONObject().put("id", id).put("title", title).put("message", message)
            .put("createdAt", Instant.now().toString()))
        broadcast("notices", JSONObject().put("radioId", radioId).put("noticeId", id))
        id
    }

    fun publishNotification(query: String, response: String, status: String = "answered"): String = synchronized(lock) {
        val id = "n-${hex(4)}"
        data.getJSONArray("notifications").put(JSONObject().put("id", id).put("kind", "message").put("query", query)
            .put("response", response).put("status", status).put("read", false).put("createdAt", Instant.now().toString()))
        broadcast("notifications", JSONObject().put("radioId", radioId).put("notificationId", id))
        id
    }

    /** Approves a music request with one of the catalog's music; false when either is unknown. */
    fun approveMusicRequest(requestId: String, mediaId: String): Boolean = synchronized(lock) {
        val request = objects(data.getJSONArray("notifications")).firstOrNull { it.optString("id") == requestId }
        val media = objects(data.getJSONObject("catalog").optJSONArray("media"))
            .firstOrNull { it.optString("id") == mediaId && it.optString("type") == "music" }
        if (request == null || media == null) return@synchronized false
        request.put("status", "approved").put("response", "Pedido aprovado: ${media.optString("title")}.").put("read", false)
            .put("approvedMedia", JSONObject().put("id", mediaId).put("title", media.optString("title")).put("artist", media.optString("artist")))
        broadcast("notifications", JSONObject().put("radioId", radioId).put("notificationId", requestId))
        true
    }

    /** Asks the player for a diagnostic report; the answer lands in [diagnosticAnswers]. */
    fun requestDiagnostics(): String = synchronized(lock) {
        val id = "diag-${hex(4)}"
        diagnosticRequests += JSONObject().put("id", id).put("requestedAt", Instant.now().toString())
        broadcast("diagnostic-request", JSONObject().put("radioId", radioId).put("requestId", id))
        id
    }

    /** Revokes the given session, or every active one; their streams get "session" SESSION_REVOKED and end. */
    fun revokeSession(sessionId: String? = null): Int = synchronized(lock) {
        val revoked = sessions.values.filter { it.endedBy.isEmpty() && (sessionId == null || it.id == sessionId) }
        revoked.forEach { session ->
            session.endedBy = "revoked"
            streams.filter { it.session === session }.forEach {
                it.queue.offer("session" to proof(session).put("code", "SESSION_REVOKED"))
            }
        }
        revoked.size
    }

    /** Sets the radio's night presence check (null clears it); the app sees it in session and proof bodies. */
    fun setNightPresence(checkAt: Instant?, deadlineAt: Instant?, suspended: Boolean = false) = synchronized(lock) {
        if (checkAt == null || deadlineAt == null) data.remove("nightPresence")
        else data.put("nightPresence", JSONObject().put("checkAt", checkAt.toString()).put("deadlineAt", deadlineAt.toString())
            .put("confirmed", false).put("suspended", suspended))
        Unit
    }

    /** Ends the open event streams without ending their sessions (a dropped connection). */
    fun dropEventStreams() = synchronized(lock) { streams.forEach { it.dropped = true } }

    // ---- what it received ----

    /** Sessions as {sessionId, cacheNamespace, active, endedBy}. */
    fun sessions() = read { sessions.values.map {
        JSONObject().put("sessionId", it.id).put("cacheNamespace", it.namespace).put("active", it.endedBy.isEmpty()).put("endedBy", it.endedBy)
    } }
    /** Every command queued, with ackedStatus once acknowledged. */
    fun commands() = read { commands.map { copy(it) } }
    fun commandAcks() = read { commandAcks.toList() }
    /** tts-call and parking-call requests as accepted: {callId, commandId, kind, text, voice, title, src, status}. */
    fun ttsCalls() = read { ttsCalls.map { copy(it) } }
    fun ttsReceipts() = read { ttsReceipts.toList() }
    fun history() = read { history.values.toList() }
    fun statusSamples() = read { statusSamples.toList() }
    fun diagnosticAnswers() = read { diagnosticAnswers.toList() }
    fun noticesDisplayed() = read { noticesDisplayed.toList() }
    fun noticesConfirmed() = read { noticesConfirmed.toList() }
    fun logouts() = read { logouts.toList() }
    /** Every request as {method, path, status, body}. */
    fun requests() = read { requests.toList() }

    fun stop() {
        stopped = true
        server.stop(0)
        pool.shutdownNow()
    }

    override fun close() = stop()

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        try {
            if (unreachable || stopped) return
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = synchronized(lock) {
                val body = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }.getOrNull()
                val reply = if (body == null) fail(400, "INVALID_JSON", "Corpo JSON inválido.")
                else runCatching { route(method, path, body, exchange) }
                    .getOrElse { fail(500, "STAND_IN_ERROR", it.toString()) }
                requests += JSONObject().put("method", method).put("path", path).put("status", reply.status).put("body", body ?: text)
                reply
            }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            if (reply.stream != null) return events(exchange, reply.stream)
            if (reply.status == 304) return exchange.sendResponseHeaders(304, -1)
            val bytes = reply.bytes ?: reply.json.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } catch (_: Exception) {
        } finally {
            exchange.close()
        }
    }

    private fun events(exchange: HttpExchange, stream: Stream) {
        try {
            exchange.responseHeaders.set("Content-Type", "text/event-stream")
            exchange.responseHeaders.set("Cache-Control", "no-store")
            exchange.sendResponseHeaders(200, 0)
            val out = exchange.responseBody
            fun send(event: String, body: JSONObject) {
                out.write("event: $event\ndata: $body\n\n".toByteArray())
                out.flush()
            }
            send("ready", synchronized(lock) { proof(stream.session) })
            while (!stopped && !unreachable && !stream.dropped) {
                val next = stream.queue.poll(300, TimeUnit.MILLISECONDS)
                if (next != null) {
                    send(next.first, next.second)
                    if (next.first == "session") break
                } else if (stream.session.endedBy.isNotEmpty()) break
                else send("heartbeat", synchronized(lock) { proof(stream.session) })
            }
        } finally {
            synchronized(lock) { streams.remove(stream) }
        }
    }

    private fun route(method: String, path: String, body: JSONObject, exchange: HttpExchange): Reply {
        when ("$method $path") {
            "POST /api/login" -> return login(body)
            "GET /api/session" -> return cookieSession(exchange)?.takeIf { it.endedBy.isEmpty() }?.let { Reply(200, grant(it)) }
                ?: fail(401, "SESSION_MISSING", "Sessão ausente.")
            "POST /api/logout" -> return logout(exchange, body)
        }
        val session = cookieSession(exchange) ?: return fail(401, "SESSION_INVALID", "Sessão inválida.")
        if (session.endedBy == "revoked") return fail(401, "SESSION_REVOKED", "Sessão revogada.")
        if (session.endedBy.isNotEmpty()) return fail(401, "SESSION_INVALID", "Sessão encerrada.")
        val expected = mapOf("sessionId" to session.id, "radioId" to radioId, "deviceId" to deviceId)
        val headers = mapOf("sessionId" to "X-TG09-Session-Id", "radioId" to "X-TG09-Radio-Id", "deviceId" to "X-TG09-Device-Id")
        if (expected.any { (key, value) ->
                exchange.requestHeaders.getFirst(headers.getValue(key))?.let { it != value } == true ||
                    body.optString(key).let { it.isNotBlank() && it != value }
            }) return fail(409, "SESSION_CONTEXT_MISMATCH", "Contexto de sessão diferente.")

        fun segment(prefix: String, suffix: String = ""): String? =
            path.takeIf { it.startsWith(prefix) && it.endsWith(suffix) && it.length > prefix.length + suffix.length }
                ?.substring(prefix.length, path.length - suffix.length)?.takeIf { '/' !in it }
        if (method == "POST") {
            segment("/api/player/commands/", "/ack")?.let { return ack(it, body) }
            segment("/api/player/tts-calls/", "/complete")?.let { return completeTts(it, body) }
            segment("/api/player/diagnostic-requests/")?.let { return answerDiagnostics(session, it, body) }
            segment("/api/player/notices/", "/displayed")?.let { return notice(it, "displayedAt", noticesDisplayed) }
            segment("/api/player/notices/", "/confirmed")?.let { return notice(it, "confirmedAt", noticesConfirmed) }
        }
        segment("/api/player/saved-texts/")?.let {
            if (method == "PUT") return saveText(it, body)
            if (method == "DELETE") return saveText(it, null)
        }
        if (method == "GET" && path.startsWith("/api/player/tts-cache/")) {
            return ttsAudio[path]?.let { Reply(200, bytes = it, type = "audio/wav") } ?: fail(404, "NOT_FOUND", "Áudio inexistente.")
        }
        if (method == "GET" && path.startsWith("/media/")) return media(path)
        if (method == "GET" && path.startsWith("/images/")) return image(path)
        return when ("$method $path") {
            "GET /api/config" -> Reply(200, copy(data.getJSONObject("config")).also { it.getJSONObject("radio").put("id", radioId) })
            "GET /api/catalog" -> catalog(session, exchange.requestHeaders.getFirst("If-None-Match"))
            "GET /api/player/playlists" -> Reply(200, playlists())
            "POST /api/player/playlists" -> selectPlaylists(body)
            "GET /api/player/cache-session" -> Reply(200, grant(session))
            "POST /api/player/night-presence/confirm" -> {
                data.optJSONObject("nightPresence")?.put("confirmed", true)?.put("confirmedAt", Instant.now().toString())
                Reply(200, proof(session))
            }
            "GET /api/player/events" -> Stream(session).let { streams += it; Reply(200, stream = it) }
            "GET /api/player/commands" -> Reply(200, proof(session).put("commands", JSONArray(commands.filter { !it.has("ackedStatus") }.map { copy(it) })))
            "POST /api/player/tts-call" -> ttsCall(body, parking = false)
            "POST /api/player/parking-call" -> ttsCall(body, parking = true)
            "POST /api/player/history-batch" -> {
                val accepted = objects(body.optJSONArray("events")).filter { it.optString("eventId").isNotBlank() && it.optString("radioId") == radioId }
                accepted.forEach { history.putIfAbsent(it.getString("eventId"), it) }
                Reply(200, proof(session).put("acceptedEventIds", JSONArray(accepted.map { it.getString("eventId") })))
            }
            "POST /api/player/status-batch" -> {
                val samples = objects(body.optJSONArray("samples"))
                statusSamples += samples
                Reply(200, proof(session).put("accepted", samples.size))
            }
            "GET /api/player/diagnostic-requests" -> Reply(200, JSONObject().put("ok", true).put("items", JSONArray(diagnosticRequests.map { copy(it) })))
            "GET /api/player/help-center" -> Reply(200, copy(data.getJSONObject("helpCenter")).put("ok", true))
            "GET /api/player/notifications" -> objects(data.getJSONArray("notifications")).let { items ->
                Reply(200, JSONObject().put("ok", true).put("items", JSONArray(items.map { copy(it) })).put("unread", items.count { !it.optBoolean("read") }))
            }
            "POST /api/player/notifications/read" -> {
                objects(data.getJSONArray("notifications")).forEach { it.put("read", true) }
                Reply(200, JSONObject().put("ok", true).put("unread", 0))
            }
            "GET /api/player/notices" -> Reply(200, JSONObject().put("ok", true)
                .put("items", JSONArray(objects(data.getJSONArray("notices")).filter { !it.has("confirmedAt") }.map { copy(it) })))
            "POST /api/player/music-requests" -> {
                val query = body.optString("query").ifBlank { body.optString("text") }.ifBlank { body.optString("title") }.trim()
                if (query.isBlank()) return fail(400, "QUERY_REQUIRED", "Informe a música desejada.")
                val id = "req-${hex(4)}"
                data.getJSONArray("notifications").put(JSONObject().put("id", id).put("kind", "music_request").put("query", query.take(300))
                    .put("response", "").put("status", "pending").put("read", true).put("createdAt", Instant.now().toString()))
                Reply(200, JSONObject().put("ok", true).put("id", id).put("status", "pending"))
            }
            "GET /api/player/saved-texts" -> Reply(200, JSONObject().put("ok", true).put("items", JSONArray(objects(data.getJSONArray("savedTexts")).map { copy(it) })))
            "POST /api/player/saved-texts" -> saveText("", body)
            "POST /api/player/verify-settings-pin" -> pinCheck(body.optString("pin"), "settingsPin")
            "POST /api/player/playlist-lock/verify" -> pinCheck(body.optString("operatorPin").ifBlank { body.optString("pin") }, "playlistPin")
            "POST /api/admin/override" -> pinCheck(body.optString("masterPin").ifBlank { body.optString("pin") }, "masterPin")
            "POST /api/player/partial-music-settings" -> {
                val schedule = body.optJSONObject("partialMusicSchedule") ?: JSONObject().also { out ->
                    listOf("enabled", "seconds", "start", "end", "days").forEach { if (body.has(it)) out.put(it, body.get(it)) }
                }
                val time = Regex("([01]\\d|2[0-3]):[0-5]\\d")
                if (schedule.optInt("seconds", 0) < 0 || listOf("start", "end").any { schedule.has(it) && !time.matches(schedule.optString(it)) }) {
                    return fail(400, "INVALID_SCHEDULE", "Programação parcial inválida.")
                }
                data.getJSONObject("config").getJSONObject("player").put("partialMusicSchedule", schedule)
                Reply(200, JSONObject().put("ok", true).put("radioId", radioId).put("partialMusicSchedule", copy(schedule)))
            }
            else -> fail(404, "NOT_FOUND", "Rota inexistente.")
        }
    }

    private fun login(body: JSONObject): Reply {
        val login = body.optString("login").trim()
        val password = body.optString("password")
        if (login.isEmpty() || password.isEmpty()) return fail(400, "CREDENTIALS_REQUIRED", "Informe login e senha.")
        if (login != account.getString("login") || password != account.getString("password")) {
            return fail(401, "INVALID_CREDENTIALS", "Login ou senha inválidos.")
        }
        val session = Session("sess-${hex(8)}", hex(32), "ns-${hex(8)}")
        sessions[session.token] = session
        return Reply(
            200,
            JSONObject().put("ok", true).put("authenticated", true).put("sessionId", session.id).put("radioId", radioId).put("deviceId", deviceId),
            headers = mapOf("Set-Cookie" to "tg09_session=${session.token}; Path=/; Max-Age=43200; Secure; HttpOnly; SameSite=Strict"),
        )
    }

    private fun logout(exchange: HttpExchange, body: JSONObject): Reply {
        val session = cookieSession(exchange)
        if (session == null || session.id != body.optString("sessionId")) return fail(401, "SESSION_INVALID", "Sessão inválida.")
        if (session.endedBy.isEmpty()) {
            session.endedBy = "logout"
            logouts += session.id
        }
        return Reply(
            200,
            JSONObject().put("ok", true).put("sessionId", session.id),
            headers = mapOf("Set-Cookie" to "tg09_session=; Path=/; Max-Age=0; Secure; HttpOnly"),
        )
    }

    private fun cookieSession(exchange: HttpExchange): Session? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("tg09_session=") }?.substringAfter('=')?.let { sessions[it] }

    /** What proves a response belongs to the player's session. */
    private fun proof(session: Session) = JSONObject().put("ok", true).put("sessionId", session.id).put("radioId", radioId)
        .put("deviceId", deviceId).put("serverTime", Instant.now().toString())
        .also { proof -> data.optJSONObject("nightPresence")?.let { proof.put("nightPresence", copy(it)) } }

    /** The session body and the cache-session grant. */
    private fun grant(session: Session) = proof(session).put("authenticated", true).put("cacheNamespace", session.namespace)
        .put("expiresAt", Instant.now().plusSeconds(12 * 3600).toString())
        .put("offlineExpiresAt", Instant.now().plusSeconds(24 * 3600).toString())
        .put("radio", JSONObject().put("id", radioId).put("displayName", data.getJSONObject("config").getJSONObject("radio").optString("displayName")))

    private fun catalog(session: Session, ifNoneMatch: String?): Reply {
        val catalog = copy(data.getJSONObject("catalog")).put("radioId", radioId)
        audioItems(catalog).forEach { media ->
            val bytes = audio(media)
            if (!media.has("sha256")) media.put("sha256", sha256(bytes))
            if (!media.has("fileSize")) media.put("fileSize", bytes.size)
        }
        val revision = sha256(catalog.toString().toByteArray()).take(32)
        catalog.put("revisionToken", revision)
        val headers = mapOf(
            "ETag" to "\"$revision\"", "Cache-Control" to "no-store",
            "X-TG09-Catalog-Session" to session.id, "X-TG09-Catalog-Radio" to radioId, "X-TG09-Catalog-Device" to deviceId,
        )
        return if (ifNoneMatch == "\"$revision\"") Reply(304, headers = headers) else Reply(200, catalog, headers = headers)
    }

    private fun playlists(): JSONObject {
        val catalog = data.getJSONObject("catalog")
        val player = data.getJSONObject("config").getJSONObject("player")
        return JSONObject().put("ok", true).put("radioId", radioId)
            .put("playlistIds", JSONArray(strings(catalog.optJSONArray("selectedPlaylistIds"))))
            .put("favoritesSelected", catalog.optBoolean("favoritesSelected"))
            .put("playlistSelectionRevision", catalog.optLong("playlistSelectionRevision", 0))
            .put("safetyPlaylistId", catalog.optString("safetyPlaylistId"))
            .put("programmingTimeZone", catalog.optString("programmingTimeZone"))
            .put("playlistPinRequired", player.optBoolean("playlistPinRequired"))
            .put("playlistLock", copy(player.optJSONObject("playlistLock") ?: JSONObject()))
            .also { if (catalog.has("playlistSchedules")) it.put("playlistSchedules", copy(catalog.getJSONObject("playlistSchedules"))) }
    }

    private fun selectPlaylists(body: JSONObject): Reply {
        val catalog = data.getJSONObject("catalog")
        val player = data.getJSONObject("config").getJSONObject("player")
        if (body.optLong("expectedRevision", -1) != catalog.optLong("playlistSelectionRevision", 0)) {
            return fail(409, "PLAYLIST_SELECTION_CONFLICT", "A seleção foi alterada em outro dispositivo.")
        }
        val playlistLock = player.optJSONObject("playlistLock")
        if ((playlistLock?.optBoolean("enabled") == true || playlistLock?.optBoolean("locked") == true) &&
            body.optString("operatorPin") != account.getString("playlistPin")
        ) return fail(403, "PLAYLIST_LOCKED", "Playlists bloqueadas: informe o PIN.")
        val ids = strings(body.optJSONArray("playlistIds"))
        val known = objects(catalog.optJSONArray("playlists")).map { it.optString("id") }
        val allowed = player.optJSONArray("allowedPlaylistIds")?.let(::strings)
        if (ids.isEmpty() || ids.any { it !in known || (allowed != null && it !in allowed) }) {
            return fail(400, "INVALID_PLAYLIST_SELECTION", "Esta playlist não está liberada para a rádio.")
        }
        catalog.put("selectedPlaylistIds", JSONArray(ids.distinct())).put("favoritesSelected", body.optBoolean("favoritesSelected"))
            .put("playlistSelectionRevision", catalog.optLong("playlistSelectionRevision", 0) + 1)
            .put("playlistSelectionUpdatedAt", Instant.now().toString())
        return Reply(200, playlists())
    }

    private fun ttsCall(body: JSONObject, parking: Boolean): Reply {
        if (!feature(if (parking) "parkingCalls" else "virtualAnnouncer")) return fail(403, "FEATURE_DISABLED", "Recurso desativado.")
        val requestId = body.optString("requestId")
        ttsAnswers[requestId]?.let { return Reply(200, copy(it)) }
        val shortcutId = body.optString("shortcutId")
        val text = if (shortcutId.isNotBlank()) {
            objects(data.getJSONArray("savedTexts")).firstOrNull { it.optString("id") == shortcutId }?.optString("text")
                ?: return fail(404, "SAVED_TEXT_NOT_FOUND", "Texto salvo inexistente.")
        } else body.optString("text").trim()
        if (text.isBlank() || text.length > 500) return fail(400, "INVALID_TEXT", "Informe um texto de até 500 caracteres.")
        val voice = body.optString("voice", "female")
        val callId = "tts-${hex(8)}"
        val src = "/api/player/tts-cache/${sha1("$callId|$voice|$text")}.wav"
        ttsAudio[src] = wav("$voice|$text", 1.5)
        val title = body.optString("title").ifBlank { if (parking) "Chamada de estacionamento" else "Locutor Virtual" }
        val command = queueCommand(JSONObject().put("type", "tts_audio").put("src", src).put("ttsCallId", callId).put("title", title))
        ttsCalls += JSONObject().put("callId", callId).put("commandId", command.getString("id")).put("kind", if (parking) "parking" else "tts")
            .put("text", text).put("voice", voice).put("title", title).put("src", src).put("requestId", requestId).put("status", "queued")
        val answer = JSONObject().put("ok", true).put("radioId", radioId).put("callId", callId)
            .put("commandId", command.getString("id")).put("src", src).put("status", "queued")
        if (requestId.isNotBlank()) ttsAnswers[requestId] = answer
        return Reply(200, copy(answer))
    }

    private fun ack(commandId: String, body: JSONObject): Reply {
        val command = commands.firstOrNull { it.optString("id") == commandId } ?: return fail(404, "COMMAND_NOT_FOUND", "Comando inexistente.")
        val status = body.optString("status")
        command.put("ackedStatus", status)
        commandAcks += JSONObject().put("commandId", commandId).put("type", command.optString("type")).put("status", status)
        return Reply(200, JSONObject().put("ok", true).put("radioId", radioId).put("commandId", commandId).put("status", status))
    }

    private fun completeTts(callId: String, body: JSONObject): Reply {
        val call = ttsCalls.firstOrNull { it.optString("callId") == callId } ?: return fail(404, "TTS_CALL_NOT_FOUND", "Chamada inexistente.")
        call.put("status", body.optString("status"))
        ttsReceipts += JSONObject().put("callId", callId).put("status", body.optString("status"))
        return Reply(200, JSONObject().put("ok", true).put("radioId", radioId).put("callId", callId).put("status", body.optString("status")))
    }

    private fun answerDiagnostics(session: Session, requestId: String, body: JSONObject): Reply {
        val request = diagnosticRequests.firstOrNull { it.optString("id") == requestId }
            ?: return fail(404, "DIAGNOSTIC_NOT_FOUND", "Pedido de diagnóstico inexistente.")
        diagnosticRequests.remove(request)
        diagnosticAnswers += JSONObject().put("requestId", requestId).put("sessionId", session.id).put("report", body.optJSONObject("report") ?: JSONObject())
        return Reply(200, JSONObject().put("ok", true).put("radioId", radioId).put("requestId", requestId))
    }

    private fun notice(id: String, field: String, record: MutableList<String>): Reply {
        val notice = objects(data.getJSONArray("notices")).firstOrNull { it.optString("id") == id } ?: return fail(404, "NOTICE_NOT_FOUND", "Aviso inexistente.")
        if (!notice.has(field)) notice.put(field, Instant.now().toString())
        record += id
        return Reply(200, JSONObject().put("ok", true).put("id", id))
    }

    /** Creates (blank id), updates (body) or deletes (null body) a saved text. */
    private fun saveText(id: String, body: JSONObject?): Reply {
        if (data.getJSONObject("config").getJSONObject("player").optJSONObject("ttsPolicy")?.optString("mode") == "shortcuts") {
            return fail(403, "TTS_POLICY_SHORTCUTS", "Os textos salvos são definidos pela administração.")
        }
        val texts = data.getJSONArray("savedTexts")
        val index = (0 until texts.length()).firstOrNull { texts.getJSONObject(it).optString("id") == id }
        if (id.isNotBlank() && index == null) return fail(404, "SAVED_TEXT_NOT_FOUND", "Texto salvo inexistente.")
        if (body == null) {
            texts.remove(index!!)
            return Reply(200, JSONObject().put("ok", true).put("id", id))
        }
        val text = body.optString("text").trim()
        if (text.isBlank() || text.length > 500) return fail(400, "INVALID_TEXT", "Informe um texto de até 500 caracteres.")
        val item = JSONObject().put("id", id.ifBlank { "st-${hex(4)}" }).put("title", body.optString("title").ifBlank { text.take(40) }).put("text", text)
        if (index == null) texts.put(item) else texts.put(index, item)
        return Reply(200, JSONObject().put("ok", true).put("item", copy(item)))
    }

    private fun pinCheck(pin: String, key: String): Reply =
        if (pin.isNotBlank() && pin == account.getString(key)) Reply(200, JSONObject().put("ok", true).put("radioId", radioId))
        else fail(403, "INVALID_PIN", "PIN incorreto.")

    private fun media(path: String): Reply {
        val media = audioItems(data.getJSONObject("catalog")).firstOrNull { it.optString("src") == path }
            ?: JSONObject().put("src", path).put("duration", 1).takeIf { path == "/media/gong.wav" }
            ?: return fail(404, "MEDIA_NOT_FOUND", "Mídia inexistente.")
        return Reply(200, bytes = audio(media), type = "audio/wav")
    }

    /** The covers and logos that the catalog and config name under /images/. */
    private fun publishedImages(): List<String> {
        val catalog = data.getJSONObject("catalog")
        val branding = data.getJSONObject("config").optJSONObject("branding") ?: JSONObject()
        return (objects(catalog.optJSONArray("playlists")).map { it.optString("coverSrc") } +
            catalog.optJSONObject("virtualFavorites")?.optString("coverSrc").orEmpty() +
            objects(catalog.optJSONArray("media")).flatMap { listOf(it.optString("coverSrc"), it.optString("coverUrl")) } +
            listOf(branding.optString("headerLogoUrl"), branding.optString("loginLogoUrl"))).filter { it.startsWith("/images/") }
    }

    private fun image(path: String): Reply {
        if (path !in publishedImages()) return fail(404, "IMAGE_NOT_FOUND", "Imagem inexistente.")
        val png = path.endsWith(".png")
        val bytes = imageCache.getOrPut(path) {
            val (width, height) = if ("logo" in path) 320 to 120 else 720 to 720
            val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val hue = Math.floorMod(path.hashCode(), 360) / 360f
            picture.createGraphics().apply {
                color = Color.getHSBColor(hue, 0.6f, 0.8f); fillRect(0, 0, width, height)
                color = Color.getHSBColor(hue, 0.3f, 1f); fillOval(width / 4, height / 4, width / 2, height / 2)
                dispose()
            }
            ByteArrayOutputStream().also { ImageIO.write(picture, if (png) "png" else "jpg", it) }.toByteArray()
        }
        return Reply(200, bytes = bytes, type = if (png) "image/png" else "image/jpeg")
    }

    /** The catalog's audio: media, events' media and retail campaigns' media served under /media/. */
    private fun audioItems(catalog: JSONObject): List<JSONObject> =
        (objects(catalog.optJSONArray("media")) +
            (objects(catalog.optJSONArray("events")) + objects(catalog.optJSONArray("retailMedia"))).mapNotNull { it.optJSONObject("media") })
            .filter { it.optString("src").startsWith("/media/") }

    /** A tone per src, as long as its duration (0.5–3 s); a media marked "broken" gets bytes that are not audio. */
    private fun audio(media: JSONObject): ByteArray {
        val seconds = media.optDouble("duration", 1.0).takeUnless { it.isNaN() }?.coerceIn(0.5, 3.0) ?: 1.0
        val broken = media.optBoolean("broken")
        return audioCache.getOrPut("${media.optString("src")}|$seconds|$broken") {
            if (broken) "not audio ${media.optString("src")} ".repeat(64).toByteArray() else wav(media.optString("src"), seconds)
        }
    }

    private fun feature(name: String) =
        data.getJSONObject("config").optJSONObject("player")?.optJSONObject("features")?.optBoolean(name, true) ?: true

    private fun broadcast(event: String, body: JSONObject) = streams.forEach { it.queue.offer(event to copy(body)) }

    private fun fail(status: Int, code: String, message: String) =
        Reply(status, JSONObject().put("ok", false).put("code", code).put("error", message))

    private fun <T> read(block: () -> List<T>): List<T> = synchronized(lock) { block() }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private fun copy(value: JSONObject) = JSONObject(value.toString())
        private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }
        private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }.filter { it.isNotBlank() }
        private fun digest(algorithm: String, bytes: ByteArray) =
            MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
        fun sha256(bytes: ByteArray) = digest("SHA-256", bytes)
        private fun sha1(text: String) = digest("SHA-1", text.toByteArray())

        /** 8 kHz mono 16-bit PCM WAV: a sine tone whose pitch follows the seed. */
        fun wav(seed: String, seconds: Double): ByteArray {
            val rate = 8_000
            val count = (rate * seconds).toInt()
            val hz = 220.0 + Math.floorMod(seed.hashCode(), 660)
            val out = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
            out.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(count * 2)
            for (i in 0 until count) out.putShort((sin(2 * PI * hz * i / rate) * 8_000).toInt().toShort())
            return out.array()
        }
    }
}
