/*
 * StationLauncher: the start command's host, a plain stand-in for the device. It does the host's
 * part and no more: starts the stand-in platform, points the app's origin setting at it, binds
 * PlaybackService, launches MainActivity and prints what the screen shows. Given -Dtg09.login and
 * -Dtg09.password it types them, taps Entrar and then Play, advances the app's clock and prints the
 * screen and the playing item again. Not part of the normal test run (see README).
 */
package stubs

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.tallavo.player.AppHarness
import br.com.tallavo.player.MainActivity
import br.com.tallavo.player.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationLauncher {
    @Test fun start(): Unit = AppHarness().use { host ->
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        host.until { host.extras.getLong("loginAttemptId") > 0 && host.extras.getString("loginStatus") != "busy" }
        print("screen", activity.window.decorView)
        val login = System.getProperty("tg09.login").orEmpty()
        if (login.isNotEmpty()) {
            activity.requireViewById<EditText>(R.id.login).setText(login)
            activity.requireViewById<EditText>(R.id.password).setText(System.getProperty("tg09.password").orEmpty())
            activity.requireViewById<Button>(R.id.enter).performClick()
            host.until { host.extras.getBoolean("authenticated") }
            activity.requireViewById<Button>(R.id.play).performClick()
            host.until { host.player.isPlaying }
            host.advance(1_000)
            print("screen", activity.window.decorView)
            println("playing: ${host.player.mediaMetadata.title} — ${host.player.mediaMetadata.artist}")
        }
        screen.destroy()
    }

    private fun print(title: String, root: View) {
        println("---- $title ----")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is EditText -> println("[${view.hint}: ${if (view.id == R.id.password) "*".repeat(view.text.length) else view.text}]")
                is Button -> println("(${view.text})")
                is TextView -> println(view.text)
                is ViewGroup -> (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
        }
        walk(root)
    }
}
