/*
 * Checks that calls interrupt programming and then hand it back: instant calls, virtual-announcer
 * and parking speech, shortcut calls and locally synthesized speech. They are started through
 * session commands, UI actions or commands queued at the station. callPlays records the player's
 * starts and jumps through a listener on the service's ExoPlayer, then asserts the interrupted
 * item resumes at the same position, while acked and the station's receipts confirm what the
 * server was told. The other tests cover the announcer's single pending request, its feature
 * switch, and commands refused before they run.
 */
package br.com.tallavo.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.SessionCommand
import java.io.File
import java.time.Instant
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StationStandIn

/** The device's speech engine on Robolectric's shadow: it starts at once and writes its speech as WAV. */
@Implements(TextToSpeech::class)
class SpeechEngine : ShadowTextToSpeech() {
    /**
     * Reports success for file synthesis and posts onInit to the main looper, so initialization
     * finishes on a later looper turn.
     */
    @Implementation override fun initTts(): Int {
        simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        Handler(Looper.getMainLooper()).post { onInitListener.onInit(TextToSpeech.SUCCESS) }
        return super.initTts()
    }

    /**
     * After the shadow records the request, the target file gets a WAV of the text built by
     * StationStandIn, so the app has real audio to play.
     */
    @Implementation override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int =
        super.synthesizeToFile(text, params, file, utteranceId).also { file.writeBytes(StationStandIn.wav(text.toString(), 1.0)) }
}

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val app = AppHarness()
    private val station = app.station
    // What the test hears of the service's player: items that began to play, and its jumps.
    private val plays = mutableListOf<MediaItem>()
    /**
     * Each jump as its old and new position, in the order the player reported them.
     */
    private val jumps = mutableListOf<Pair<Player.PositionInfo, Player.PositionInfo>>()

    init {
        app.player.addListener(object : Player.Listener {
            // Only starts are recorded, with the item current at that moment.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) plays += app.player.currentMediaItem!! }
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) { jumps += old to new }
        })
    }

    @After fun close() = app.close()

    private fun playing() {
        app.login(); app.controller.play()
        app.until { app.player.isPlaying }
    }

    /** Sends a session command without stepping the app's clock or player. */
    private fun fire(action: String, vararg args: Pair<String, String>) =
        app.controller.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), Bundle().apply { args.forEach { putString(it.first, it.second) } })

    /**
     * The payload travels as JSON text under the payload key.
     */
    private fun ui(action: String, id: String = "", payload: JSONObject = JSONObject()) =
        fire("TG09_UI_ACTION", "action" to action, "id" to id, "payload" to payload.toString())

    /**
     * [start]s a call while only the main looper runs, so the item playing stands still until the call
     * takes its place; the call plays while callActive is published, then that item resumes where it was.
     */
    private fun callPlays(callTitle: String, start: () -> Any?) {
        // A position above zero makes the later position comparison meaningful.
        app.until { app.player.isPlaying && app.player.currentPosition > 0 }
        // Cleared so the assertions below see only this call's starts, jumps and extras.
        plays.clear(); jumps.clear(); app.published.clear()
        val called = { item: MediaItem? -> item?.mediaMetadata?.title == callTitle }
        start()
        val end = System.currentTimeMillis() + 15_000
        // Only the main looper runs here, so the music's position cannot move while the call is
        // prepared; the loop fails after 15 seconds of wall time.
        while (!called(app.player.currentMediaItem)) {
            assertTrue("no call", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        val callActive = { app.published.map { it.getBoolean("callActive") } }
        // Done once the call has started playing, callActive was published true and is now false,
        // and something other than the call started after it.
        app.until { plays.any(called) && true in callActive() && !callActive().last() && plays.dropWhile { !called(it) }.any { !called(it) } }
        // The position the player left when it first jumped into the call; the next line takes the
        // one it landed on when it first jumped out.
        val music = jumps.first { called(it.second.mediaItem) }.first
        val resumed = jumps.first { called(it.first.mediaItem) && !called(it.second.mediaItem) }.second
        assertEquals(music.mediaItem!!.mediaId, resumed.mediaItem!!.mediaId)
        // Music cut at 4200 ms must resume at exactly 4200 ms on the same media id.
        assertEquals(music.positionMs, resumed.positionMs)
    }

    /** The command's type and status as acknowledged at the stand-in. */
    private fun acked(id: String): String {
        app.until { station.commandAcks().any { it.getString("commandId") == id } }
        // single fails if the station recorded two acknowledgements for one command.
        return station.commandAcks().single { it.getString("commandId") == id }.let { "${it.getString("type")} ${it.getString("status")}" }
    }

    @Test fun instantCallThreeWays() {
        playing()
        callPlays("Caixa livre") { fire("TG09_INSTANT", "id" to "ic-caixa") }
        callPlays("Gerente na frente de loja") { ui("instant", "ic-gerente") }
        lateinit var command: String
        // The third route is a command queued at the station, which must be acknowledged as
        // executed.
        callPlays("Caixa livre") { command = station.queueInstantCall("ic-caixa").getString("id") }
        assertEquals("instant_call executed", acked(command))
    }

    @Test fun virtualAnnouncerParkingAndShortcutCallsPlayAndAreReceipted() {
        playing()
        listOf(
            Triple("Locutor Virtual", "Promoção no açougue.") { fire("TG09_TTS", "text" to "Promoção no açougue.", "voice" to "male") },
            Triple("Locutor Virtual", "Caixa cinco aberto.") { ui("tts", payload = JSONObject().put("text", "Caixa cinco aberto.")) },
            Triple("Chamada de estacionamento", "veículo Fiat, cor prata, placa ABC1D23") {
                ui("parking", payload = JSONObject().put("brand", "Fiat").put("color", "prata").put("plate", "ABC1D23"))
            },
            Triple("Locutor Virtual", "o caixa três está livre") { ui("shortcut_call", "st-caixa") },
        ).forEachIndexed { index, (title, text, start) ->
            callPlays(title, start)
            // The station's speech calls are taken in order, so the index pairs each start with
            // its request.
            val call = station.ttsCalls()[index]
            assertTrue(call.getString("text"), call.getString("text").contains(text))
            // The audio src named by the call must have been fetched with status 200.
            assertTrue(station.requests().any { it.getString("path") == call.getString("src") && it.getInt("status") == 200 })
            assertEquals("tts_audio executed", acked(call.getString("commandId")))
            app.until { station.ttsReceipts().any { it.getString("callId") == call.getString("callId") } }
            assertEquals("executed", station.ttsReceipts().single { it.getString("callId") == call.getString("callId") }.getString("status"))
        }
        // The voice chosen in the first session command reaches the station.
        assertEquals("male", station.ttsCalls()[0].getString("voice"))
    }

    @Test fun announcerRefusesASecondRequestWhileOneIsPendingAndSendsNothingWhenOff() {
        app.login()
        val sent = { station.requests().count { it.getString("path") == "/api/player/tts-call" } }
        // The stand-in holds its lock: the first request waits unanswered.
        station.edit {
            app.send("TG09_TTS", "text" to "Primeira chamada.")
            app.action("tts", payload = JSONObject().put("text", "Segunda chamada."))
            // While the first request is held, the second is refused with this message.
            app.until { app.extras.getString("message") == "Confira a conexão ou aguarde a preparação atual." }
        }
        app.until { station.ttsReceipts().isNotEmpty() }
        // After the lock is released only the first text reached the station.
        assertEquals(listOf("Primeira chamada."), station.ttsCalls().map { it.getString("text") })

        station.edit { it.getJSONObject("config").getJSONObject("player").getJSONObject("features").put("virtualAnnouncer", false) }
        station.announce("config")
        app.until { !JSONObject(app.extras.getString("features")!!).getBoolean("virtualAnnouncer") }
        val before = sent()
        app.send("TG09_TTS", "text" to "Desligado.")
        app.action("tts", payload = JSONObject().put("text", "Desligado."))
        app.action("shortcut_call", "st-caixa")
        app.advance(1_000)
        // None of the three routes sent a speech request during a second of app time.
        assertEquals(before, sent())
    }

    @Test @Config(shadows = [SpeechEngine::class])
    fun localSpeechPlaysAsCallAndFailedSynthesisResumesProgramming() {
        playing()
        // No Portuguese voice is installed yet: synthesis fails.
        val failed = station.queueTtsCall("Atenção, clientes: a loja fecha em dez minutos.").getString("id")
        assertEquals("tts_call failed", acked(failed))
        // The failure is published, and programming plays again without an active call.
        assertTrue(app.published.any { it.getString("message") == "Falha ao gerar a voz local; programação retomada." })
        app.until { app.player.isPlaying && !app.extras.getBoolean("callActive") }

        // With a pt-BR voice installed the same queued call is synthesized and plays as Locutor
        // Virtual.
        ShadowTextToSpeech.addVoice(Voice("pt-br-x-local", Locale("pt", "BR"), 400, 200, false, emptySet()))
        lateinit var spoken: String
        callPlays("Locutor Virtual") { spoken = station.queueTtsCall("Atenção, clientes: a loja fecha em dez minutos.").getString("id") }
        assertEquals("tts_call executed", acked(spoken))
    }

    @Test fun commandsThatMustNotRunAreAckedFailedAndTheQueueMovesOn() {
        app.login()
        // Refused: an expired call, a call for another radio, an unknown type and a missing media.
        val refused = listOf(
            JSONObject().put("type", "instant_call").put("mediaId", "ic-caixa").put("expiresAt", Instant.now().minusSeconds(60).toString()),
            JSONObject().put("type", "instant_call").put("mediaId", "ic-caixa").put("radioId", "radio-outra"),
            JSONObject().put("type", "reboot"),
            JSONObject().put("type", "instant_call").put("mediaId", "ic-sumiu"),
        ).map { station.queueCommand(it).getString("id") }
        val next = station.queueInstantCall("ic-gerente").getString("id")
        // The later instant call must still run, so all five commands end acknowledged.
        app.until { station.commandAcks().size == 5 }
        assertEquals(refused.associateWith { "failed" } + (next to "executed"),
            station.commandAcks().associate { it.getString("commandId") to it.getString("status") })
    }
}
