/*
 * Runs a Media3 session service that plays local files through ExoPlayer and sends playback and
 * app-specific requests to a NativeCoordinator. onCreate builds the player first, then the
 * coordinator around it, then a ForwardingPlayer that redirects transport calls to the
 * coordinator, and finally the session that exposes that wrapper. The session callback decides
 * which controllers may connect, which commands they see, and how each custom action maps to a
 * coordinator method. onGetSession applies the same connection gate. onDestroy tears the parts
 * down in the reverse order of creation.
 */
package br.com.tallavo.player

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Process

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import br.com.tallavo.player.nativecore.NativeCoordinator

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import org.json.JSONObject

class PlaybackService : MediaSessionService() {
    /**
     * Built in onCreate; onDestroy checks isInitialized before releasing it.
     */
    private lateinit var player: ExoPlayer
    /**
     * Nullable because it is assigned near the end of onCreate and cleared in onDestroy, so the
     * coordinator's extras callback reaches it through a safe call.
     */
    private var session: MediaSession? = null
    private lateinit var engine: NativeCoordinator

    override fun onCreate() {
        super.onCreate()
        // Every media item is read through FileDataSource, so playable URIs must be local files.
        // Passing true with the audio attributes lets the player handle audio focus, and the local
        // wake mode holds a CPU lock while playing.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory { FileDataSource() })
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()

        // The coordinator pushes session extras through this lambda. Because the session is
        // assigned later, any extras emitted before that assignment are dropped.
        engine = NativeCoordinator(this, player) { extras ->
            session?.setSessionExtras(extras)
        }
        // Transport controls go through the coordinator instead of driving the player directly.
        val controlledPlayer = object : ForwardingPlayer(player) {
            // runCatching discards any exception from the coordinator, so the calling controller
            // never sees a failure from these overrides.
            override fun play() { runCatching { engine.requestPlay() } }
            override fun setPlayWhenReady(playWhenReady: Boolean) {
                // true is treated as a play request and false as a manual pause, so both routes
                // end in the same coordinator calls as play() and pause().
                runCatching { if (playWhenReady) engine.requestPlay() else engine.manualPause() }
            }
            override fun pause() { runCatching { engine.manualPause() } }
            // Media3 volume is a float fraction and is truncated to an integer percent, e.g.
            // 0.356f becomes 35 and 1.0f becomes 100.
            override fun setVolume(volume: Float) { runCatching { engine.setVolume((volume * 100).toInt()) } }
            override fun stop() { runCatching { engine.stop() } }
            // Both next-item variants map to the same coordinator call. The previous and seek
            // commands are not overridden and are removed from the granted commands in onConnect.
            override fun seekToNextMediaItem() { runCatching { engine.next() } }
            override fun seekToNext() { runCatching { engine.next() } }
        }

        // Opens MainActivity when the session's notification or UI is tapped; FLAG_IMMUTABLE stops
        // other apps from changing the intent.
        val launch = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The session wraps controlledPlayer rather than player, so every controller command goes
        // through the overrides above.
        session = MediaSession.Builder(this, controlledPlayer)
            .setSessionActivity(launch)
            .setCallback(object : MediaSession.Callback {
                // Controllers from another uid are accepted only when their isTrusted flag is set.
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): MediaSession.ConnectionResult {
                    // Only this app or trusted controllers may connect; custom actions are for this app only.
                    if (controller.uid != Process.myUid() && !controller.isTrusted) {
                        return MediaSession.ConnectionResult.reject()
                    }
                    // Removes playlist editing, seeking, previous, speed, repeat and shuffle from
                    // the defaults, so no controller is offered operations that the coordinator
                    // does not route.
                    val playerCommands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                        .remove(Player.COMMAND_SET_MEDIA_ITEM)
                        .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                        .remove(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
                        .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                        .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                        .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                        .remove(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
                        .remove(Player.COMMAND_SEEK_BACK)
                        .remove(Player.COMMAND_SEEK_FORWARD)
                        .remove(Player.COMMAND_SET_SPEED_AND_PITCH)
                        .remove(Player.COMMAND_SET_REPEAT_MODE)
                        .remove(Player.COMMAND_SET_SHUFFLE_MODE)
                        .build()
                    // The custom actions in ACTIONS are granted only to controllers in this
                    // process's uid. Other accepted controllers get just the default session
                    // commands, and Media3 does not pass ungranted custom commands to
                    // onCustomCommand.
                    val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .apply {
                            if (controller.uid == Process.myUid()) {
                                ACTIONS.forEach { add(SessionCommand(it, Bundle.EMPTY)) }
                            }
                        }.build()
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailablePlayerCommands(playerCommands)
                        .setAvailableSessionCommands(commands)
                        .build()
                }

                // Each action-only branch falls through to the shared success result below.
                // Branches that return data or complete later return their own future. Missing
                // string arguments become empty strings. Missing ints and booleans use the
                // defaults given in the getInt and getBoolean calls.
                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    command: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> {
                    // Checks the uid again per command, so a controller from another uid is
                    // refused even if it holds a command.
                    if (controller.uid != Process.myUid()) {
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED))
                    }
                    return try {
                        // A name in ACTIONS with no branch here would be answered with
                        // RESULT_ERROR_NOT_SUPPORTED.
                        when (command.customAction) {
                            "TG09_LOGIN" -> engine.login(
                            "https://player.station.example",
                            args.getString("login").orEmpty(),
                            args.getString("password").orEmpty(),
                            )
                            "TG09_RESTORE" -> engine.restore("https://player.station.example")
                            "TG09_LOGOUT" -> engine.logout()
                            "TG09_NIGHT" -> engine.confirmNight()
                            "TG09_VOLUME" -> engine.setVolume(args.getInt("volume", 70))
                            "TG09_VISIBLE" -> engine.uiVisible(args.getBoolean("visible", true))
                            "TG09_INSTANT" -> engine.instantCall(args.getString("id").orEmpty())
                            "TG09_PRIORITY" -> engine.priorityMusic(args.getString("id").orEmpty())
                            "TG09_TTS" -> engine.tts(args.getString("text").orEmpty(), args.getString("voice") ?: "female")
                            "TG09_LIBRARY" -> return Futures.immediateFuture(
                                SessionResult(
                                    SessionResult.RESULT_SUCCESS,
                                    Bundle().also {
                                        // The coordinator's result is returned as its string form
                                        // under the "library" key.
                                        it.putString("library", engine.library(args.getString("query").orEmpty(), args.getString("type").orEmpty()).toString())
                                    },
                                ),
                            )
                            "TG09_UI_SNAPSHOT" -> return Futures.immediateFuture(
                                SessionResult(
                                    SessionResult.RESULT_SUCCESS,
                                    Bundle().also { b ->
                                        b.putString("ui", engine.uiSnapshot(args).toString())
                                    },
                                ),
                            )
                            "TG09_UI_ACTION" -> engine.uiAction(
                                args.getString("action").orEmpty(),
                                args.getString("id").orEmpty(),
                                JSONObject(args.getString("payload") ?: "{}"),
                                args.getString("pin").orEmpty(),
                            )
                            "TG09_IMAGE" -> {
                                // Completes only when the coordinator calls back with its bundle,
                                // on whatever thread that callback runs.
                                val future = SettableFuture.create<SessionResult>()
                                // Exceptions thrown by the uiImage call itself are caught below,
                                // but exceptions thrown later inside the callback are not.
                                engine.uiImage(args.getString("src").orEmpty()) { bundle -> future.set(SessionResult(SessionResult.RESULT_SUCCESS, bundle)) }
                                return future
                            }
                            "TG09_DIAGNOSTICS" -> return Futures.immediateFuture(
                                SessionResult(
                                    SessionResult.RESULT_SUCCESS,
                                    Bundle().also {
                                        // Serialized the same way as the library result, under the
                                        // "diagnostics" key.
                                        it.putString("diagnostics", engine.uiDiagnostics().toString())
                                    },
                                ),
                            )
                            else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
                        }
                        // Reached only by branches that did not return their own future.
                        Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    } catch (error: Exception) {
                        // Any exception becomes RESULT_ERROR_INVALID_STATE, including a
                        // JSONException from a malformed "payload" string in TG09_UI_ACTION.
                        Futures.immediateFuture(
                            SessionResult(
                                SessionResult.RESULT_ERROR_INVALID_STATE,
                                Bundle().apply {
                                    // The app reads the user-facing text from the "message" key.
                                    // The UI snapshot action gets its own wording and every other
                                    // action shares a generic one.
                                    putString(
                                        "message",
                                        if (command.customAction == "TG09_UI_SNAPSHOT") {
                                            "Não foi possível exibir os dados desta tela com segurança. A reprodução foi preservada. Informe o Estúdio Exemplo."
                                        } else {
                                            "Não foi possível concluir esta operação agora."
                                        },
                                    )
                                },
                            ),
                        )
                    }
                }
            })
            .build()
        // Runs after the session exists, so extras the coordinator pushes in response reach the
        // session.
        engine.uiVisible(true)
    }
    /**
     * Returning null refuses the binding before onConnect is reached. The condition matches the
     * one in onConnect.
     */
    override fun onGetSession(info: MediaSession.ControllerInfo): MediaSession? {
        if (info.uid != Process.myUid() && !info.isTrusted) return null
        return session
    }

    /**
     * Order: the coordinator closes while the player and session still exist, then the session is
     * released before the player it wraps. The isInitialized checks let teardown run even if
     * onCreate did not complete.
     */
    override fun onDestroy() {
        if (::engine.isInitialized) engine.close()
        session?.release(); session = null
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }

    companion object {
        /**
         * The set of custom actions granted to same-uid controllers. An action handled in
         * onCustomCommand must also be listed here, or controllers can never send it.
         */
        val ACTIONS = setOf(
            "TG09_LOGIN", "TG09_RESTORE", "TG09_LOGOUT", "TG09_NIGHT", "TG09_VOLUME", "TG09_VISIBLE",
            "TG09_INSTANT", "TG09_PRIORITY", "TG09_TTS", "TG09_LIBRARY", "TG09_UI_SNAPSHOT", "TG09_UI_ACTION", "TG09_IMAGE", "TG09_DIAGNOSTICS",
        )
    }
}
