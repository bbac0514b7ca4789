/*
 * Turns text into an audio file with the platform TextToSpeech engine, one request at a time, and
 * hands the file, or null on failure, to a callback on the main looper. Each synthesize call
 * cancels the previous request and keeps the current generation as its token. The engine's init
 * result, the utterance listener, a timeout and any thrown exception all end in finish. finish
 * acts only while its token still matches generation and then bumps it, so the first outcome wins
 * and later callbacks do nothing.
 */
package br.com.tallavo.player.nativecore

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.UUID

internal class NativeSpeech(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var engine: TextToSpeech? = null
    private var pending: File? = null
    private var timer: Runnable? = null
    /**
     * Request counter: cancel and finish both increment it, so callbacks holding an older token
     * are ignored.
     */
    private var generation = 0

    fun synthesize(text: String, voice: String, file: File, done: (File?) -> Unit) {
        cancel()
        val token = generation
        pending = file
        // Timeout path: if no other outcome arrives within 45,000 ms, the request is reported as
        // failed.
        timer = Runnable { finish(token, file, done, false) }
        handler.postDelayed(timer!!, 45_000)
        try {
            file.parentFile?.mkdirs()
            engine = TextToSpeech(context.applicationContext) { status ->
                handler.post {
                    // The posted block runs on the main looper and rechecks the token, because
                    // cancel may have run since the engine was created.
                    if (token != generation) return@post
                    val tts = engine ?: return@post finish(token, file, done, false)
                    if (status != TextToSpeech.SUCCESS) return@post finish(token, file, done, false)
                    val available = tts.voices.orEmpty().filter {
                        it.locale.language == "pt" && !it.isNetworkConnectionRequired &&
                            !it.features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
                    }
                    // The voice is chosen from offline, installed Portuguese voices: first a
                    // case-insensitive name match, then any BR voice, then whichever comes first.
                    val selected = available.firstOrNull { it.name.equals(voice, true) }
                        ?: available.firstOrNull { it.locale.country == "BR" }
                        ?: available.firstOrNull()
                    if (selected == null || tts.setVoice(selected) != TextToSpeech.SUCCESS)
                        return@post finish(token, file, done, false)
                    tts.setSpeechRate(0.95f)
                    val id = UUID.randomUUID().toString()
                    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) = Unit
                        override fun onDone(utteranceId: String?) {
                            if (utteranceId == id) finish(token, file, done, true)
                        }
                        @Deprecated("Legacy platform callback")
                        override fun onError(utteranceId: String?) {
                            if (utteranceId == id) finish(token, file, done, false)
                        }
                        override fun onError(utteranceId: String?, errorCode: Int) {
                            if (utteranceId == id) finish(token, file, done, false)
                        }
                    })
                    // Only the first 500 characters are synthesized.
                    if (tts.synthesizeToFile(text.take(500), Bundle(), file, id) != TextToSpeech.SUCCESS)
                        finish(token, file, done, false)
                }
            }
        } catch (e: Exception) {
            finish(token, file, done, false)
        }
    }

    fun cancel() {
        generation += 1
        timer?.let(handler::removeCallbacks)
        timer = null
        engine?.run {
            stop()
            shutdown()
        }
        engine = null
        // Deletes the partly written file of the request being abandoned.
        pending?.delete()
        pending = null
    }

    private fun finish(token: Int, file: File, done: (File?) -> Unit, ok: Boolean) {
        handler.post {
            if (token != generation) return@post
            generation += 1
            timer?.let(handler::removeCallbacks)
            timer = null
            engine?.shutdown()
            engine = null
            pending = null
            // The file is kept only on success with a size from 45 bytes to 16 MiB; a 30-byte
            // output is deleted and null is delivered.
            val valid = ok && file.isFile && file.length() in 45..(16L * 1024 * 1024)
            if (!valid) file.delete()
            done(if (valid) file else null)
        }
    }
}
