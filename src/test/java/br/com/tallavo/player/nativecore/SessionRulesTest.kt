/*
 * Checks four parts of the native login core against fixed inputs: the authorization deadline
 * taken from a server grant, the failure codes and support diagnostic of login feedback, the
 * cleanup of a login attempt's server session, and the cookie store kept on disk. The
 * authorization test moves time through a lambda clock that it advances by hand. The cleanup test
 * passes plain lambdas for the current-attempt check, the logout call and the local clear, then
 * counts or fails on their calls. Robolectric supplies the application whose files directory the
 * cookie store writes to.
 */
package br.com.tallavo.player.nativecore

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.time.Instant
import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * One hour in milliseconds; every expiry below is a whole number of hours from the server
     * time.
     */
    private val hour = 3_600_000L

    @Test fun authorizationDeadlineIsEarlierExpiryCappedAndKeptOnBadInput() {
        var clock = 1_000L
        // The authorization reads time only through this lambda, so the asserts can step the clock
        // to the exact millisecond.
        val auth = NativeAuthorization { clock }
        val server = Instant.parse("2025-01-01T00:00:00Z").toEpochMilli()
        // Expiry and offline expiry are hour offsets from the server time, which is passed to bind
        // and refresh next to the grant.
        fun grant(hours: Long, offlineHours: Long, session: String = "s1") = JSONObject().put("authenticated", true)
            .put("sessionId", session).put("radioId", "r").put("deviceId", "d").put("cacheNamespace", "ns")
            .put("expiresAt", Instant.ofEpochMilli(server + hours * hour).toString())
            .put("offlineExpiresAt", Instant.ofEpochMilli(server + offlineHours * hour).toString())
        // A 10 h expiry with a 5 h offline expiry gives 5 h remaining: the earlier of the two
        // wins.
        auth.bind(grant(10, 5), server)
        assertEquals(5 * hour, auth.remainingMs())
        // At 5 h minus 1 ms local use is still allowed; at exactly 5 h it is refused, so the
        // deadline is exclusive.
        clock += 5 * hour - 1
        assertTrue(auth.permitsLocal())
        clock += 1
        assertFalse(auth.permitsLocal())

        auth.bind(grant(100, 100), server)
        // A 100 h grant yields 36 h, so the deadline is capped.
        assertEquals(36 * hour, auth.remainingMs())
        assertThrows(IllegalArgumentException::class.java) { auth.refresh(grant(1, 1, "s2"), server) }
        assertThrows(IllegalArgumentException::class.java) { auth.bind(grant(-1, 5), server) }
        // Neither the refresh for another session nor the bind with a negative expiry replaced the
        // binding: the session id and the 36 h stay.
        assertEquals("s1", auth.context.getString("sessionId"))
        assertEquals(36 * hour, auth.remainingMs())
        auth.revoke()
        assertFalse(auth.permitsLocal())
    }

    @Test fun loginFeedbackMapsFailuresByPathStageAndCode() {
        // Keeps only the code, the first of the pair; the stage defaults to connecting.
        fun code(error: Exception, stage: String = "connecting") = NativeLoginFeedback.failure(error, stage).first
        assertEquals("INVALID_CREDENTIALS", code(ProtocolFailure(401, "X", "/api/login")))
        // With no request path, the stage alone decides the code for the same 401.
        assertEquals("INVALID_CREDENTIALS", code(ProtocolFailure(401), "credentials"))
        assertEquals("SESSION_UNAVAILABLE", code(ProtocolFailure(401), "session"))
        assertEquals("RESPONSE_TOO_LARGE", code(ProtocolFailure(503, "JSON_RESPONSE_TOO_LARGE")))
        // The same code maps differently at 502 and at 200, so the status decides.
        assertEquals("SERVER_UNAVAILABLE", code(ProtocolFailure(502, "INVALID_JSON_CONTENT_TYPE", "/api/config")))
        assertEquals("UNEXPECTED_SERVER_RESPONSE", code(ProtocolFailure(200, "INVALID_JSON_CONTENT_TYPE", "/api/config")))
        // The same 409 code is kept on the login path but becomes ACCESS_CHANGED on any other
        // path.
        assertEquals("PLAYER_SESSION_ACTIVE", code(ProtocolFailure(409, "PLAYER_SESSION_ACTIVE", "/api/login")))
        assertEquals("ACCESS_CHANGED", code(ProtocolFailure(409, "PLAYER_SESSION_ACTIVE", "/api/config")))
        assertEquals("CONNECTION_TIMEOUT", code(TransportFailure(SocketTimeoutException())))
        assertEquals("SECURE_CONNECTION_FAILED", code(TransportFailure(SSLHandshakeException("x"))))
        assertEquals("CONNECTION_UNAVAILABLE", code(TransportFailure(ConnectException())))
        assertEquals("DEVICE_STORAGE_UNAVAILABLE", code(NativeStorageFailure()))

        val feedback = NativeLoginFeedback()
        assertTrue(feedback.begin(restoring = true))
        // A second begin while the first attempt is still open is refused.
        assertFalse(feedback.begin())
        feedback.advance("session")
        feedback.fail(ProtocolFailure(401, "SESSION_MISSING", "/api/session"))
        // A failure in a restoring attempt leaves the status idle, keeps the server's code and
        // yields no support diagnostic.
        assertEquals(listOf("idle", "SESSION_MISSING", ""), listOf(feedback.status, feedback.code, feedback.diagnosticForSupport()))

        feedback.begin()
        // An unknown stage name is ignored.
        feedback.advance("bogus")
        assertEquals("connecting", feedback.stage)
        feedback.advance("credentials")
        feedback.fail(ProtocolFailure(401, "X", "/api/login"))
        feedback.noteSessionCleanup("pending")
        val diagnostic = JSONObject(feedback.diagnosticForSupport())
        // The begin that was refused did not count, so two accepted begins give attempt id 2.
        assertEquals(2L, feedback.attemptId)
        assertEquals(listOf("credentials", "INVALID_CREDENTIALS", "pending", "/api/login"),
            listOf("stage", "feedbackCode", "sessionCleanup", "requestPath").map { diagnostic.getString(it) })
    }

    @Test fun loginAttemptCleanupLogsOutOnlyItsOwnConfirmedSession() {
        val context = NativeLoginAttempt.SessionContext("s1", "r", "d")
        val ok = { owned: NativeLoginAttempt.SessionContext -> NativeLoginAttempt.LogoutReceipt(true, owned.sessionId) }
        fun attempt(withCredentials: Boolean, confirmed: NativeLoginAttempt.SessionContext = context) =
            NativeLoginAttempt(withCredentials).apply { credentialsAccepted(); sessionConfirmed(confirmed) }
        // Without credentials no server session exists; the logout lambda calls fail(), so it must
        // not run.
        assertEquals("not-created", attempt(false).cleanup({ true }, { fail(); ok(it) }, { true }))
        // A confirmed context with a blank radio id stays pending without calling logout.
        assertEquals("pending", attempt(true, context.copy(radioId = "")).cleanup({ true }, { fail(); ok(it) }, { true }))

        val owned = attempt(true)
        var cleared = 0
        // A receipt that names another session leaves the cleanup pending and the local state
        // untouched.
        assertEquals("pending", owned.cleanup({ true }, { NativeLoginAttempt.LogoutReceipt(true, "s2") }, { cleared++; true }))
        assertEquals("pending", owned.cleanup({ true }, { throw IOException() }, { cleared++; true }))
        var current = true
        // Once the attempt stops being current during logout, the result is superseded and the
        // clear lambda is not called.
        assertEquals("superseded", owned.cleanup({ current }, { current = false; ok(it) }, { cleared++; true }))
        // A clear that returns false also gives superseded.
        assertEquals("superseded", owned.cleanup({ true }, ok, { false }))
        // None of the pending or superseded runs counted a local clear.
        assertEquals(0, cleared)
        // Only a matching receipt while still current clears once and confirms.
        assertEquals("confirmed", owned.cleanup({ true }, ok, { cleared++; true }))
        assertEquals(1, cleared)
    }

    @Test fun cookieStoreKeepsCookiesPerOriginAndPathAcrossInstances() {
        val app = RuntimeEnvironment.getApplication()
        val store = SecureCookieStore(app, "https://a")
        store.accept(mapOf("Set-Cookie" to listOf("tg09_session=abc; Path=/; Max-Age=600; Secure; HttpOnly", "scoped=1; Path=/api/player")))
        // A write cut short on an older platform leaves only the backup.
        File(app.filesDir, "native-cookies.json").let { assertTrue(it.renameTo(File("$it.bak"))) }
        val reopened = SecureCookieStore(app, "https://a")
        // Both cookies match this path, and the one scoped to the longer path comes first.
        assertEquals("scoped=1; tg09_session=abc", reopened.header("/api/player/events"))
        // The prefix /api/player does not match /api/playerx, so only the root-path cookie is
        // sent.
        assertEquals("tg09_session=abc", reopened.header("/api/playerx"))
        // Another origin sees none of these cookies.
        assertEquals("", SecureCookieStore(app, "https://b").header("/"))
        // The header name is matched in any case, and an empty value with Max-Age=0 removes the
        // cookie.
        reopened.accept(mapOf("set-cookie" to listOf("tg09_session=; Path=/; Max-Age=0")))
        // The first instance sees the removal made through the reopened one.
        assertEquals("scoped=1", store.header("/api/player"))
        store.clearSession()
        // clearSession also drops the scoped cookie, and the other instance sees that too.
        assertEquals("", reopened.header("/api/player"))
    }
}
