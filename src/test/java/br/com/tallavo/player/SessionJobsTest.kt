/*
 * Drives the whole app under Robolectric through AppHarness: tests start MainActivity or send TG09
 * actions with extras, then wait with app.until until the published extras or the station's
 * recorded requests, sessions, logouts and status samples reach the expected state. The harness is
 * closed after each test. The first test stops and restarts it to check that a saved session
 * survives.
 */
package br.com.tallavo.player

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * One harness per test instance, ended by close in the After method.
     */
    private val app = AppHarness()

    @After fun close() = app.close()

    @Test fun startShowsLoginThenRestoresSavedSession() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val message = screen.get().requireViewById<TextView>(R.id.message)
        // The login prompt shows before any session exists.
        app.until { message.text == "Entre com o login e a senha da sua rádio." }
        app.login()
        screen.destroy()
        // The harness is stopped after login, so after the restart the session must come back
        // without logging in again.
        app.stop()

        app.start()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.until { app.extras.getBoolean("authenticated") }
        assertEquals("Rádio Loja 01", app.extras.getString("radio"))
        restarted.destroy()
    }

    @Test fun loginChecksFieldsAndCredentialsThenMovesThroughStages() {
        // An empty password is refused in the app: no /api/login request reaches the station.
        app.send("TG09_LOGIN", "login" to app.station.login, "password" to "")
        assertEquals("Informe login e senha.", app.extras.getString("message"))
        assertTrue(app.station.requests().none { it.getString("path") == "/api/login" })

        app.send("TG09_LOGIN", "login" to app.station.login, "password" to "errada")
        app.until { app.extras.getString("loginStatus") == "error" }
        assertEquals("INVALID_CREDENTIALS", app.extras.getString("loginCode"))
        assertEquals("Login ou senha inválidos. Confira os dados e tente novamente.", app.extras.getString("message"))
        assertFalse(app.extras.getBoolean("authenticated"))

        // Clears earlier publishes so that the stage list reflects only this login; distinct folds
        // repeated stages while keeping their order.
        app.published.clear()
        app.send("TG09_LOGIN", "login" to app.station.login, "password" to app.station.password)
        app.until { app.extras.getString("loginStatus") == "success" }
        assertEquals(listOf("connecting", "credentials", "session", "config", "catalog", "playlists"),
            app.published.map { it.getString("loginStage") }.distinct())
        assertTrue(app.extras.getBoolean("authenticated"))
        assertEquals("Rádio Loja 01", app.extras.getString("radio"))
        val message = app.extras.getString("message")!!
        assertTrue(message, message.startsWith("Sessão validada") || message.startsWith("Pronto"))
    }

    @Test fun logoutEndsSessionHereAndAtServer() {
        app.login()
        // Logout must send this session's id to the station and mark it there as ended by logout.
        val session = app.station.sessions().single().getString("sessionId")
        app.send("TG09_LOGOUT")
        app.until { app.station.logouts() == listOf(session) }
        assertFalse(app.extras.getBoolean("authenticated"))
        assertEquals("Sessão encerrada neste aplicativo.", app.extras.getString("message"))
        assertEquals("logout", app.station.sessions().single().getString("endedBy"))

        // With the session gone, restore reports SESSION_MISSING instead of signing in.
        app.send("TG09_RESTORE")
        app.until { app.extras.getString("loginCode") == "SESSION_MISSING" }
        assertFalse(app.extras.getBoolean("authenticated"))
    }

    @Test fun nightPresenceConfirmedOrEndedAtDeadline() {
        app.login()
        // Waits until the player holds three items before opening a night window.
        app.until { app.player.mediaItemCount == 3 }
        val now = Instant.now()
        // A window that began a minute ago and ends in ten minutes makes confirmation required.
        app.station.setNightPresence(now.minusSeconds(60), now.plusSeconds(600))
        app.until { app.extras.getBoolean("nightRequired") }
        app.send("TG09_NIGHT")
        app.until { app.extras.getString("message") == "Presença confirmada pelo operador." }
        assertFalse(app.extras.getBoolean("nightRequired"))
        assertTrue(app.station.edit { it.getJSONObject("nightPresence").getBoolean("confirmed") })

        val session = app.station.sessions().single().getString("sessionId")
        // A second window ending in two seconds and left unconfirmed signs the app out at its
        // deadline and logs out the same session at the station.
        app.station.setNightPresence(now.minusSeconds(60), Instant.now().plusSeconds(2))
        app.until { !app.extras.getBoolean("authenticated") }
        assertEquals("Sem confirmação noturna: entre novamente para continuar.", app.extras.getString("message"))
        app.until { app.station.logouts() == listOf(session) }
    }

    @Test fun hiddenScreenIsReportedInNextStatusSample() {
        app.login()
        val before = app.station.statusSamples().size
        // Hiding the screen must show up as background and hidden in a status sample recorded
        // after the count taken before.
        app.send("TG09_VISIBLE", "visible" to false)
        app.until { app.station.statusSamples().drop(before).any {
            it.getString("lifecycleState") == "background" && it.getString("visibilityState") == "hidden"
        } }
    }
}
