package br.com.tallavo.player

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val app = AppHarness()

    @After fun close() = app.close()

    @Test fun startShowsLoginThenRestoresSavedSession() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val message = screen.get().requireViewById<TextView>(R.id.message)
        app.until { message.text == "Entre com o login e a senha da sua rádio." }
        app.login()
        screen.destroy()
        app.stop()

        app.start()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.until { app.extras.getBoolean("authenticated") }
        assertEquals("Rádio Loja 01", app.extras.getString("radio"))
        restarted.destroy()
    }
}
