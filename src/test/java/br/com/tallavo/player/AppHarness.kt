/*
 * Drives the real PlaybackService under Robolectric. start() creates it, routes the controller's
 * bind intent to that instance and waits for the MediaController to connect, and every wait moves
 * the app's clock by stepping the main and playback loopers. Tests reach the service only through
 * custom commands (send, action, snapshot) and read its state from the published extras or, by
 * reflection, its player. close() tears down both the app and the station.
 */
package br.com.tallavo.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import java.time.Duration
import java.util.concurrent.Future
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StationStandIn

/**
 * Runs the app as its host does: the stand-in platform, PlaybackService, and a MediaController in
 * the app's own process that reaches the service through its component, as MainActivity does.
 */
class AppHarness(val station: StationStandIn = StationStandIn()) : AutoCloseable {
    val app: Context = RuntimeEnvironment.getApplication()
    lateinit var service: ServiceController<PlaybackService>
    lateinit var controller: MediaController
    /** Every extras bundle the session published, in order. */
    val published = mutableListOf<Bundle>()

    init {
        // Stored with commit(), which writes synchronously, before the first start() creates the
        // service.
        app.getSharedPreferences("native-settings", Context.MODE_PRIVATE).edit()
            .putString("origin", station.origin).commit()
        start()
    }

    /** Creates the service and connects a controller to it; after [stop] this is an app restart. */
    fun start() {
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // Hands the binder from this service's onBind to any bindService for this intent, so the
        // controller reaches the instance created above and not another.
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
        shadowOf(Looper.getMainLooper()).idle()
        // await() steps the loopers until the connection future completes; the listener records
        // every extras change in published.
        controller = await(MediaController.Builder(app, SessionToken(app, component)).setListener(object : MediaController.Listener {
            override fun onExtrasChanged(controller: MediaController, extras: Bundle) { published += extras }
        }).buildAsync())
    }

    fun stop() {
        // The controller is released before the service is destroyed, and the main looper is
        // drained so both teardowns finish.
        controller.release()
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun close() {
        stop()
        station.stop()
    }

    /**
     * Reads the service's private player field by reflection; the lookup throws if no field of
     * that name exists.
     */
    val player: ExoPlayer
        get() = PlaybackService::class.java.getDeclaredField("player")
            .apply { isAccessible = true }.get(service.get()) as ExoPlayer

    val extras: Bundle get() = controller.sessionExtras

    fun send(action: String, vararg args: Pair<String, Any>): SessionResult {
        val bundle = Bundle()
        // Booleans and Ints keep their type; anything else, a JSONObject payload included, is sent
        // as its toString() text.
        args.forEach { (key, value) ->
            when (value) {
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return await(controller.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), bundle))
    }

    fun action(action: String, id: String = "", payload: JSONObject = JSONObject(), pin: String = "") =
        send("TG09_UI_ACTION", "action" to action, "id" to id, "payload" to payload, "pin" to pin)

    fun snapshot(vararg args: Pair<String, Any>) = JSONObject(send("TG09_UI_SNAPSHOT", *args).extras.getString("ui")!!)

    fun login(password: String = station.password) {
        send("TG09_LOGIN", "login" to station.login, "password" to password)
        until { extras.getBoolean("authenticated") }
    }

    /** One step of the app's time: the clock moves on, and the main and playback loopers run. */
    fun step(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(player.playbackLooper).idle()
        // The main looper is idled again after the playback looper so messages the playback thread
        // posted back are handled in the same step; the short sleep gives real background threads
        // time to run.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    /** Moves the app's clock on by [millis] in steps. */
    fun advance(millis: Long) = repeat((millis / 50).toInt()) { step() }

    /**
     * The timeout is measured in wall time, not the app's clock; each failed check takes one step,
     * and a failure prints the current extras.
     */
    fun until(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out; extras: $extras")
            step()
        }
    }

    fun <T> await(future: Future<T>): T {
        until { future.isDone }
        return future.get()
    }
}
