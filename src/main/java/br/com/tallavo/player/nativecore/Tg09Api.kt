/*
 * Sends every request for the player to one HTTPS origin and checks the replies. connection()
 * builds each request: it pins the target to that origin and attaches the stored cookies and the
 * sessionContext ids as headers. json(), media(), image() and events() then read the response,
 * pass Set-Cookie headers back to the cookie store and set the server clock from the Date header.
 * After an authenticated /api/session reply, json() records the cache namespace that media cache
 * grants must match. configureMedia() can add a resolver for external signed audio links, whose
 * expiry is checked against that server clock, and clearSession() resets the session state
 * together.
 */
package br.com.tallavo.player.nativecore

import android.content.Context
import android.os.SystemClock
import br.com.tallavo.player.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The openConnection function opens every connection here, both to the origin and to external
 * media links, so replacing it intercepts all traffic of the class.
 */
class Tg09Api(
    base: String,
    context: Context,
    private val openConnection: (URI) -> HttpURLConnection =
        { it.toURL().openConnection() as HttpURLConnection },
) {
    // normalizeOrigin throws IllegalArgumentException for anything but a bare HTTPS origin, so
    // construction fails on such a base.
    val origin = normalizeOrigin(base)
    // The cookie store is scoped to the normalized origin and is read per request path in
    // connection().
    private val store = SecureCookieStore(context, origin)
    // Set only by an authenticated /api/session reply in json(); while it is blank, every cache
    // grant is rejected with 409.
    @Volatile private var sessionNamespace = ""
    // Holds the live event-stream connection so that closeEvents() can disconnect it from another
    // thread.
    @Volatile private var eventConnection: HttpURLConnection? = null

    // Whether the last successful login response set a usable tg09_session cookie.
    @Volatile var lastLoginIssuedSession: Boolean = false
        private set

    // Read again at each request: its sessionId, radioId and deviceId become request headers, and
    // catalog replies must echo them.
    @Volatile var sessionContext: JSONObject = JSONObject()
    // Receives a copy of each grant that passes the checks in configureMedia(), so a handler
    // cannot change the grant the resolver holds.
    @Volatile var onCacheGrant: ((JSONObject) -> Unit)? = null
    @Volatile private var mediaOrigin: String? = null
    @Volatile private var mediaResolver: NativeR2Resolver? = null

    // First is the server Date in epoch ms, second is elapsedRealtime when that Date was received.
    @Volatile private var serverAnchor: Pair<Long, Long>? = null

    // Returns server-anchored time once any Date header has been seen. Example: Date 1,000,000 ms
    // received at elapsed 500, now elapsed 2,500, giving 1,002,000. A negative elapsed difference
    // is clamped to 0. Without an anchor it falls back to the device wall clock.
    fun nowMillis(): Long {
        val anchor = serverAnchor
            ?: return System.currentTimeMillis()
        return anchor.first + (SystemClock.elapsedRealtime() - anchor.second)
            .coerceAtLeast(0L)
    }

    private fun acceptServerDate(connection: HttpURLConnection) {
        // getHeaderFieldDate returns the 0 default when the header is missing or unparsable, so
        // such a response leaves the anchor unchanged.
        val header = connection.getHeaderFieldDate("Date", 0L)
        if (header > 0L) {
            serverAnchor = header to SystemClock.elapsedRealtime()
        }
    }

    fun configureMedia(config: JSONObject) {
        val sanitized = NativeMediaPolicy.configured(config)
        // Returns early when the sanitized origin is unchanged and a resolver exists exactly when
        // an origin does, so repeated calls keep the current resolver and its state.
        if (sanitized == mediaOrigin && (sanitized == null) == (mediaResolver == null)) return
        mediaOrigin = sanitized
        // The resolver's requests go through json() as POST, so they carry the origin cookies and
        // session-context headers.
        mediaResolver = sanitized?.let { NativeR2Resolver(
            origin = it,
            now = { nowMillis() },
            context = { sessionContext },
            request = { path, body ->
                json("POST", path, body).body
            },
            cacheGrant = { grant ->
                // A grant is accepted only if it is authenticated and matches the
                // active session context and cache namespace.
                if (!grant.optBoolean("authenticated") ||
                    NativeMediaPolicy.contextKey(grant) !=
                        NativeMediaPolicy.contextKey(sessionContext) ||
                    sessionNamespace.isBlank() ||
                    grant.optString("cacheNamespace") != sessionNamespace
                ) {
                    // Thrown inside the callback, so the failure reaches whoever drove the
                    // resolver, and onCacheGrant is not called.
                    throw ProtocolFailure(409, "SESSION_CONTEXT_CHANGED")
                }
                onCacheGrant?.invoke(grant.cloneJson())
            },
        ) }
    }

    fun resolve(path: String): URI {
        val uri = URI("$origin/").resolve(path)
        require(uri.scheme == "https" && uri.host == URI(origin).host &&
            uri.port.effectivePort() == URI(origin).port.effectivePort() &&
            uri.userInfo == null && uri.fragment == null) { "Media outside authenticated HTTPS origin" }
        return uri
    }

    // The connection is configured but not yet opened, so callers can still set the method and
    // override Accept. Redirects are never followed automatically; callers see 3xx statuses
    // themselves.
    private fun connection(path: String, readTimeout: Int = 15_000): HttpURLConnection {
        val uri = resolve(path)
        val connection = openConnection(uri)
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = readTimeout
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "TG09-Player-Android/${BuildConfig.VERSION_NAME}")
        connection.setRequestProperty("Accept", "application/json")
        // The cookie header is chosen per request path, so path-scoped cookies only go where they
        // apply.
        val cookie = store.header(uri.path)
        if (cookie.isNotBlank()) connection.setRequestProperty("Cookie", cookie)
        val context = sessionContext
        // Blank context values are left out rather than sent as empty headers.
        listOf(
            "sessionId" to "X-TG09-Session-Id",
            "radioId" to "X-TG09-Radio-Id",
            "deviceId" to "X-TG09-Device-Id",
        ).forEach { (key, header) ->
            context.optString(key).takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty(header, it)
            }
        }
        return connection
    }

    // responseCurrent lets the caller drop a reply that arrives after the request became stale. It
    // is checked after the status, again before cookies are stored, and again after parsing. It
    // throws CancellationException, which is not wrapped.
    fun json(
        method: String,
        path: String,
        body: JSONObject? = null,
        etag: String = "",
        readTimeout: Int = 15_000,
        responseCurrent: () -> Boolean = { true },
    ): ApiResponse {
        // Reset before sending, so a failed or non-200 login leaves it false.
        if (method == "POST" && path == "/api/login") lastLoginIssuedSession = false
        val connection = connection(path, readTimeout)
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept-Encoding", "gzip")
            if (etag.isNotBlank()) connection.setRequestProperty("If-None-Match", etag)
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray() encodes the JSON body as UTF-8.
                connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Checked before cookies and the Date anchor are taken, so a stale reply changes no
            // state.
            if (!responseCurrent()) throw CancellationException()
            // Response cookies are accepted before the body is parsed.
            acceptServerDate(connection)
            // Cookies from a logout reply are never stored.
            if (path != "/api/logout") {
                if (!responseCurrent()) throw CancellationException()
                // HttpURLConnection reports the status line under a null key; it is dropped before
                // the map reaches the store.
                val headers = connection.headerFields.entries
                    .mapNotNull { (name, values) -> name?.let { it to values } }
                    .toMap()
                store.accept(headers)
            }
            // A catalog response must mirror the active session context.
            if (path == "/api/catalog" && status in setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NOT_MODIFIED)) {
                listOf(
                    "sessionId" to "X-TG09-Catalog-Session",
                    "radioId" to "X-TG09-Catalog-Radio",
                    "deviceId" to "X-TG09-Catalog-Device",
                ).forEach { (key, header) ->
                    val expected = sessionContext.optString(key)
                    // A blank expected value also fails, so a catalog is only accepted when the
                    // context holds all three ids and each is echoed exactly.
                    if (expected.isBlank() || connection.getHeaderField(header) != expected) {
                        throw ProtocolFailure(409, "INVALID_CATALOG_CONTEXT", path, jsonMetadata(connection))
                    }
                }
            }
            // A 304 returns an empty body and the server's ETag, or the ETag that was sent when
            // the server omits one.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                if (!responseCurrent()) throw CancellationException()
                return ApiResponse(
                    status,
                    JSONObject(),
                    connection.getHeaderField("ETag") ?: etag,
                )
            }
            // Error statuses are parsed from errorStream as well; NativeJsonResponse.read receives
            // the status and decides the outcome.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val parsed = NativeJsonResponse.read(
                input = stream,
                status = status,
                path = path,
                contentType = connection.contentType,
                contentEncoding = connection.getHeaderField("Content-Encoding"),
                declaredLength = connection.contentLengthLong,
            )
            if (!responseCurrent()) throw CancellationException()
            if (method == "POST" && path == "/api/login" && status == HttpURLConnection.HTTP_OK) {
                // The last same-origin tg09_session cookie decides whether a
                // session was issued.
                lastLoginIssuedSession = connection.headerFields.entries
                    .filter { it.key.equals("Set-Cookie", true) }
                    .flatMap { it.value }
                    .mapNotNull { runCatching { HttpCookie.parse(it) }.getOrNull() }
                    .flatten()
                    .filter { it.name == "tg09_session" }
                    .filter {
                        // A cookie without a domain counts as same-origin, as does one whose
                        // domain equals the origin host.
                        val domain = it.domain
                        domain.isNullOrBlank() || domain.trimStart(*charArrayOf()) == URI(origin).host
                    }
                    .lastOrNull()
                    ?.let { it.maxAge != 0L && !it.value.isNullOrEmpty() } ?: false
            }
            // Among other checks, the logout receipt must echo the non-blank sessionId sent in the
            // body, or a ProtocolFailure carrying the reply status is thrown.
            if (path == "/api/logout" &&
                (body?.optString("sessionId").isNullOrBlank() ||
                    !parsed.optBoolean("") ||
                    parsed.optString("sessionId") != body?.optString("sessionId"))) {
                throw ProtocolFailure(status, "INVALID_LOGOUT_RECEIPT", path, jsonMetadata(connection))
            }
            // An unauthenticated session reply leaves the previous namespace in place; only
            // clearSession() blanks it.
            if (path == "/api/session" && parsed.optBoolean("authenticated")) {
                sessionNamespace = parsed.optString("cacheNamespace")
            }
            return ApiResponse(status, parsed, connection.getHeaderField("ETag") ?: "")
        } catch (error: IOException) {
            throw TransportFailure(error)
        } finally {
            connection.disconnect()
        }
    }

    // observed is never passed here, so diagnostics always report 0 observed bytes.
    private fun jsonMetadata(connection: HttpURLConnection, observed: Long = 0) =
        NativeJsonResponse.httpDiagnostic(
            contentType = connection.contentType,
            contentEncoding = connection.getHeaderField("Content-Encoding"),
            observedBytes = observed,
            declaredBytes = connection.contentLengthLong,
        )

    // The item type is gong only for /media/gong.wav and call otherwise. Cancellation is never
    // requested, and any external link is not passed to accept.
    fun media(path: String, accept: (HttpURLConnection) -> Unit) {
        // Wrapper for connection-based callers.
        media(ProgramItem(JSONObject().put("", path).put("src", path)
            .put("type", if (path == "/media/gong.wav") "gong" else "call")), { false }
        ) { connection, _ -> accept(connection) }
    }

    /** Opens the item's audio, either from the origin or through a resolved
     * external link, retrying once with a refreshed link when it is denied. */
    fun media(
        item: ProgramItem,
        cancelled: () -> Boolean,
        accept: (HttpURLConnection, NativeAudioLink?) -> Unit,
    ) {
        // Gong and TTS-cache files (40 lowercase hex characters plus .wav) are always fetched from
        // the origin, even when a resolver is configured.
        val localOnly = item.src == "/media/gong.wav" ||
            Regex("""/api/player/tts-cache/[a-f0-9]{40}\.wav""").matches(item.src)
        val resolver = mediaResolver
        var refreshed = false
        try {
            // At most two attempts. The second runs only after a MediaLinkDenied has set
            // refreshed, and every successful path returns from media().
            repeat(2) {
                if (cancelled()) throw CancellationException()
                try {
                    if (resolver == null || localOnly) {
                    val connection = connection(item.src, readTimeout = 8_000).apply {
                        setRequestProperty("Accept", "audio/*,application/octet-stream")
                    }
                    try {
                        val status = connection.responseCode
                        acceptServerDate(connection)
                        val headers = connection.headerFields.entries
                            .mapNotNull { (name, values) -> name?.let { it to values } }
                            .toMap()
                        store.accept(headers)
                        // Only 307 is followed; any other status besides 200 becomes
                        // MEDIA_UNAVAILABLE with that status.
                        if (status == 307) {
                            // A temporary redirect points to an external signed
                            // link whose expiry is taken from its exp parameter.
                            val expectedOrigin = mediaOrigin
                                ?: throw ProtocolFailure(503, "MEDIA_REDIRECT_DENIED")
                            val location = connection.getHeaderField("Location")
                                ?: throw ProtocolFailure(503, "MEDIA_REDIRECT_DENIED")
                            val locationUri = runCatching { URI(location) }.getOrNull()
                                ?: throw ProtocolFailure(503, "MEDIA_REDIRECT_DENIED")
                            val parsed = JSONObject()
                                .put("src", item.src)
                                .put("url", location)
                                .put(
                                    "expiresAt",
                                    locationUri.rawQuery.orEmpty().split(*charArrayOf())
                                        .firstOrNull { it.startsWith("exp=") }
                                        ?.substringAfter('=')?.toLongOrNull() ?: 0L,
                                )
                            // The redirect target is checked by NativeMediaPolicy.auxiliaryLink
                            // against the configured media origin and server-anchored time before
                            // it is opened.
                            val redirected =
                                NativeMediaPolicy.auxiliaryLink(
                                    raw = parsed,
                                    source = item.src,
                                    expectedOrigin = expectedOrigin,
                                    now = nowMillis(),
                                )
                            externalMedia(redirected, cancelled) { externalConnection ->
                                accept(externalConnection, redirected)
                            }
                        } else if (status == HttpURLConnection.HTTP_OK) {
                            if (cancelled()) throw CancellationException()
                            // accept runs before the finally disconnect, so the audio stream must
                            // be consumed inside accept.
                            accept(connection, null)
                        } else {
                            throw ProtocolFailure(status, "MEDIA_UNAVAILABLE", item.src)
                        }
                    } finally {
                        connection.disconnect()
                    }
                    return
                    }
                    try {
                        // On the second attempt refreshed is true, asking the resolver for a fresh
                        // link instead of a reused one.
                        val link = resolver.resolve(item, refreshed)
                        externalMedia(link, cancelled) { accept(it, link) }
                        return
                    } catch (_: MediaLinkDenied) {
                        // A second denial ends the retries with 503 R2_MEDIA_UNAVAILABLE.
                        if (refreshed) throw ProtocolFailure(503, "R2_MEDIA_UNAVAILABLE", item.src)
                        refreshed = true
                    }
                } catch (_: MediaLinkDenied) {
                    if (refreshed) throw ProtocolFailure(503, "R2_MEDIA_UNAVAILABLE", item.src)
                    refreshed = true
                }
            }
        } catch (error: IOException) {
            throw TransportFailure(error)
        }
    }

    // Used only inside media() and externalMedia() as the signal to retry with a refreshed link.
    private class MediaLinkDenied : Exception()

    private fun externalMedia(
        link: NativeAudioLink,
        cancelled: () -> Boolean,
        accept: (HttpURLConnection) -> Unit,
    ) {
        // The signed expiry is compared against server-anchored time.
        if (link.expiresAt * 1_000L <= nowMillis()) throw MediaLinkDenied()
        /**
         * Built without connection(), so external hosts get no origin cookies or session-context
         * headers, only the public headers.
         */
        val connection = openConnection(link.url).apply {
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 8_000
            useCaches = false
            NativeMediaPolicy.publicHeaders(BuildConfig.VERSION_NAME).forEach { (key, value) ->
                setRequestProperty(key, value)
            }
        }
        try {
            if (cancelled()) throw CancellationException()
            val status = connection.responseCode
            // A rejected signed link lets the caller retry with a refreshed one.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                status == HttpURLConnection.HTTP_FORBIDDEN
            ) throw MediaLinkDenied()
            if (status != HttpURLConnection.HTTP_OK) {
                // Redirects are not followed as audio.
                throw ProtocolFailure(
                    503,
                    if (status in 300..399) "MEDIA_REDIRECT_DENIED" else "R2_MEDIA_UNAVAILABLE",
                )
            }
            if (cancelled()) throw CancellationException()
            accept(connection)
        } finally {
            connection.disconnect()
        }
    }

    // The size is limited twice: by the declared Content-Length, which passes when it is -1
    // because the length is unknown, and by the bytes actually read. Exceeding maxBytes (8,388,608
    // by default) throws IllegalArgumentException, which is not wrapped.
    fun image(path: String, maxBytes: Int = 8 * 1024 * 1024): ByteArray {
        val connection = connection(path, readTimeout = 10_000).apply {
            setRequestProperty("Accept", "image/png,image/jpeg,image/webp")
        }
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) throw ProtocolFailure(status, "IMAGE_UNAVAILABLE")
            // Parameters after ';' are ignored, so "image/png; q=1" is accepted, but a missing
            // content type is rejected.
            require(connection.contentType.orEmpty().substringBefore(';').startsWith("image/"))
            require(connection.contentLengthLong <= maxBytes)
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    require(output.size() + read <= maxBytes)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } catch (error: IOException) {
            throw TransportFailure(error)
        } finally {
            connection.disconnect()
        }
    }

    // Reads a server-sent event stream until it ends, alive() turns false or a failure occurs. An
    // event is dispatched at each blank line, and its name then resets to "message". Data lines
    // are joined with '\n', and the final newline is trimmed before JSON parsing. A JSONException
    // from bad data is not wrapped.
    fun events(onEvent: (String, JSONObject) -> Unit, alive: () -> Boolean) {
        val connection = connection("/api/player/events?ttsProtocol=1", readTimeout = 45_000)
        // Published before connecting, so closeEvents() can abort a connect or read that is
        // blocked.
        eventConnection = connection
        try {
            connection.setRequestProperty("Accept", "text/event-stream")
            val status = connection.responseCode
            acceptServerDate(connection)
            if (status != HttpURLConnection.HTTP_OK) throw ProtocolFailure(status, "EVENT_STREAM")
            require(connection.contentType?.startsWith("text/event-stream") == true)
            var event = "message"
            val data = StringBuilder()
            connection.inputStream.bufferedReader().use { reader ->
                while (alive()) {
                    // At end of stream, an event not closed by a blank line is dropped.
                    var line = reader.readLine() ?: break
                    require(line.length <= 65_536)
                    if (line.isEmpty()) {
                        if (data.isNotEmpty()) onEvent(event, JSONObject(data.toString().trimEnd()))
                        event = "message"; data.setLength(0)
                    } else if (line.startsWith("event:")) event = line.substring(6).trim()
                    else if (line.startsWith("data:")) {
                        data.append(line.substring(5).trimStart()).append('\n')
                        require(data.length <= 262_144)
                    }
                    // 'retry:' and comments are bounded but not acted upon.
                }
            }
        } catch (error: IOException) { throw TransportFailure(error) }
        finally {
            connection.disconnect()
            // The identity check keeps a newer events() call's connection registered when an older
            // stream finishes later.
            if (eventConnection === connection) eventConnection = null
        }
    }

    // Disconnects the current stream to end a read blocked in events(); the reference is cleared
    // by events() itself.
    fun closeEvents() {
        eventConnection?.disconnect()
    }

    // The event stream, the server clock anchor and lastLoginIssuedSession are left as they are.
    fun clearSession() {
        // Drops cookies, session context, cache namespace and media configuration.
        store.clearSession()
        sessionContext = JSONObject()
        sessionNamespace = ""
        mediaResolver = null
        mediaOrigin = null
    }

    // URI reports -1 when no port is given, which for https means 443.
    private fun Int.effectivePort() = if (this >= 0) this else 443

    companion object {
        fun normalizeOrigin(base: String): String {
            val uri = URI(base.trim())
            // Only a bare HTTPS origin is accepted.
            require(uri.scheme == "https" && uri.host?.isNotBlank() == true &&
                uri.userInfo == null && uri.query == null && uri.fragment == null &&
                (uri.path.isNullOrEmpty() || uri.path == "/")) {
                "Use an HTTPS origin without path or credentials"
            }
            return "https://${uri.host.lowercase()}" +
                if (uri.port in listOf(-1, 443)) "" else ":${uri.port}"
        }
    }
}
