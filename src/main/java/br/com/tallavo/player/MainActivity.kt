/*
 * Bridges the screen to PlaybackService through a MediaController that connects asynchronously.
 * Button presses become transport calls or TG09_* custom commands, and every extras bundle the
 * session publishes is rendered. Until the connection completes the controller is null, so every
 * press and command is dropped. Once connected, the activity shows the current extras and sends
 * TG09_RESTORE.
 */
package br.com.tallavo.player

import android.app.Activity
import android.content.ComponentName
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

/**
 * The start: connects a MediaController to PlaybackService, whose coordinator does all the work,
 * and shows the message it publishes in the session extras.
 */
class MainActivity : Activity() {
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    /**
     * Null before the connection completes and after onDestroy; every use goes through ?. so
     * nothing is sent then.
     */
    private var controller: MediaController? = null
    private lateinit var message: TextView
    private lateinit var confirmNight: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        message = requireViewById(R.id.message)
        confirmNight = requireViewById(R.id.confirm_night)
        val login = requireViewById<EditText>(R.id.login)
        val password = requireViewById<EditText>(R.id.password)
        requireViewById<Button>(R.id.enter).setOnClickListener {
            send("TG09_LOGIN", Bundle().apply {
                putString("login", login.text.toString())
                putString("password", password.text.toString())
            })
        }
        requireViewById<Button>(R.id.play).setOnClickListener { controller?.play() }
        requireViewById<Button>(R.id.pause).setOnClickListener { controller?.pause() }
        requireViewById<Button>(R.id.next).setOnClickListener { controller?.seekToNext() }
        requireViewById<Button>(R.id.stop).setOnClickListener { controller?.stop() }
        confirmNight.setOnClickListener { send("TG09_NIGHT") }
        requireViewById<Button>(R.id.logout).setOnClickListener { send("TG09_LOGOUT") }

        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        controllerFuture = MediaController.Builder(this, token)
            .setListener(object : MediaController.Listener {
                override fun onExtrasChanged(controller: MediaController, extras: Bundle) = show(extras)
            })
            .buildAsync()
        // Runs on the main thread once the future completes, so the controller is set and the view
        // updated on the UI thread.
        controllerFuture.addListener({
            controller = controllerFuture.get().also { show(it.sessionExtras) }
            // Sent only here, after the controller exists, since send() before this point would be
            // dropped.
            send("TG09_RESTORE")
        }, mainExecutor)
    }

    override fun onStart() {
        super.onStart()
        send("TG09_VISIBLE", Bundle().apply { putBoolean("visible", true) })
    }

    override fun onStop() {
        send("TG09_VISIBLE", Bundle().apply { putBoolean("visible", false) })
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the controller, or cancels the connection if it is still pending.
        MediaController.releaseFuture(controllerFuture)
        controller = null
        super.onDestroy()
    }

    private fun show(extras: Bundle) {
        extras.getString("message")?.let { message.text = it }
        // A bundle without nightRequired reads false, so the confirm button is hidden.
        confirmNight.visibility = if (extras.getBoolean("nightRequired")) View.VISIBLE else View.GONE
    }

    private fun send(action: String, args: Bundle = Bundle.EMPTY) {
        // The action rides in the SessionCommand with empty command extras; the arguments go as
        // the call's separate bundle.
        controller?.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
    }
}
