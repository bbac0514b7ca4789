/*
 * Drives the playback jobs end to end through AppHarness. Each test logs in, sends transport
 * commands through app.controller or intents through app.send, and then polls with app.until until
 * the player, the session extras or the station's recorded requests and history reach the expected
 * state. Station settings are changed with config before login, or with reconfigure afterwards,
 * which also announces the change so the running app reloads it. The helpers read the same state
 * from several sides: message and feature from the extras, gets and history from what the station
 * received, localHistory from the UI snapshot, and journal from the operations file on disk.
 */
package br.com.tallavo.player

import android.os.Looper
import androidx.media3.common.Player
import br.com.tallavo.player.nativecore.objects
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The playback jobs, driven as the app runs them: transport through the session, the stand-in as the platform. */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    private val app = AppHarness()

    /**
     * The harness is closed after every test, including one that failed, so each test starts with
     * a new harness.
     */
    @After fun close() = app.close()

    private fun message() = app.extras.getString("message")
    /**
     * features arrives as a JSON string, and a flag missing from it reads as true, so only an
     * explicit false counts as off.
     */
    private fun feature(name: String) = JSONObject(app.extras.getString("features")!!).optBoolean(name, true)
    /**
     * Counts how many requests the station received for one path. A value of 1 for a media path
     * means the file was downloaded once.
     */
    private fun gets(path: String) = app.station.requests().count { it.getString("path") == path }
    /**
     * Keeps duplicate mediaIds, so callers can count how often the same item was reported with one
     * status.
     */
    private fun history(status: String) = app.station.history().filter { it.getString("status") == status }.map { it.getString("mediaId") }
    private fun localHistory() = app.snapshot().getJSONArray("history").objects()
    /**
     * single() throws unless exactly one operations file exists in native-journals, and the !!
     * throws if the directory cannot be listed.
     */
    private fun journal() = JSONObject(File(app.app.filesDir, "native-journals").listFiles { f -> f.name.endsWith(".operations.json") }!!
        .single().readText()).getJSONArray("history").objects()
    /**
     * Only changes the station's data. The app sees the change on its next load, so tests call
     * this before login.
     */
    private fun config(change: (JSONObject) -> Unit) = app.station.edit { change(it.getJSONObject("config")) }
    /**
     * Also announces "config", so a running app reloads the changed settings instead of waiting
     * for its next load.
     */
    private fun reconfigure(change: (JSONObject) -> Unit) { config(change); app.station.announce("config") }
    /**
     * Most tests start here: logged in, play pressed, and the player confirmed to be playing.
     */
    private fun playing() {
        app.login()
        app.controller.play()
        app.until { app.player.isPlaying }
    }

    @Test fun playQueuesThreeFromTheCatalogIntoTheCacheAndReplaysFromIt() {
        app.login()
        app.controller.play()
        // The message, the playing state and a queue of three are all checked in one condition,
        // because a download can still change the message after playback begins.
        app.until { app.player.isPlaying && message() == "Programação nativa em execução" && app.player.mediaItemCount == 3 }
        val items = (0 until 3).map { app.player.getMediaItemAt(it) }
        // The sequence is music, music, jingle; music comes from the selected Pop and MPB.
        assertEquals(1, items.count { it.mediaMetadata.albumTitle.toString() == "Sonora FM" })
        assertTrue(items.all { it.mediaMetadata.albumTitle.toString() in setOf("Pop", "MPB", "Sonora FM") })
        val cache = File(app.app.filesDir, "native-media")
        // Each queued URI points to a file inside native-media, so every item plays from the local
        // cache.
        assertTrue(items.all { File(it.localConfiguration!!.uri.path!!).let { f -> f.isFile && f.startsWith(cache) } })
        // Waits up to 60 s for the jingle j-1 to be reported as played twice. The next line checks
        // that its file was fetched only once, so the second play came from the cache.
        app.until(60_000) { history("Executado").count { it == "j-1" } >= 2 }
        assertEquals(1, gets("/media/vinheta-1.wav"))
    }

    @Test fun pauseHoldsUntilPlay() {
        playing()
        app.controller.pause()
        // A download that lands after the pause may replace the message, so every published one counts.
        app.until { app.published.any { it.getString("message") == "Pausa manual" } && !app.player.isPlaying }
        // Letting 2 s of clock time pass shows that the pause holds and that playback does not
        // resume by itself.
        app.advance(2_000)
        assertFalse(app.player.isPlaying)
        app.controller.play()
        app.until { app.player.isPlaying }
    }

    @Test fun nextInterruptsTheCurrentItemOnlyWithPrevNextOn() {
        // prevNext is switched off before login, so the app's first configuration already refuses
        // the skip.
        config { it.getJSONObject("player").getJSONObject("features").put("prevNext", false) }
        playing()
        app.until { app.player.hasNextMediaItem() }
        app.controller.seekToNext()
        // After 500 ms, no item should be marked Interrompido, which shows the skip was ignored
        // while the feature was off.
        app.advance(500)
        assertTrue(localHistory().none { it.getString("status") == "Interrompido" })
        reconfigure { it.getJSONObject("player").getJSONObject("features").put("prevNext", true) }
        // Both the flag and a queued next item must be present before the second skip, because
        // without a next item seekToNext has nothing to move to.
        app.until { feature("prevNext") && app.player.isPlaying && app.player.hasNextMediaItem() }
        val current = app.player.currentMediaItem!!.mediaId
        app.controller.seekToNext()
        app.until { localHistory().any { it.getString("status") == "Interrompido" } && app.player.isPlaying }
        assertNotEquals(current, app.player.currentMediaItem!!.mediaId)
    }

    @Test fun stopEmptiesTheQueueAndAsksForPlay() {
        playing()
        app.controller.stop()
        // Running the main looper's pending tasks makes the effects of stop visible without
        // polling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, app.player.mediaItemCount)
        assertFalse(app.player.isPlaying)
        assertEquals("Parado pelo operador. Toque em Play para reiniciar.", message())
    }

    @Test fun volumeAppliesWithinBoundsUnlessTheFeatureIsOff() {
        app.login()
        app.controller.volume = 0.4f
        // The controller takes volume as a fraction and the extras report it as a percentage, so
        // 0.4f shows up as 40.
        app.until { app.extras.getInt("volume") == 40 }
        assertEquals(0.4f, app.player.volume, 0.001f)
        // Out-of-range values are clamped: 150 becomes 100, and -5 on the next send becomes 0.
        app.send("TG09_VOLUME", "volume" to 150)
        app.until { app.extras.getInt("volume") == 100 }
        app.send("TG09_VOLUME", "volume" to -5)
        app.until { app.extras.getInt("volume") == 0 }
        assertEquals(0f, app.player.volume)
        reconfigure { it.getJSONObject("player").getJSONObject("features").put("volume", false) }
        app.until { !feature("volume") }
        // With the volume feature off, both the intent (60) and the controller (0.8f) are ignored,
        // and the volume stays at the 0 set before.
        app.send("TG09_VOLUME", "volume" to 60)
        app.controller.volume = 0.8f
        app.advance(500)
        assertEquals(0, app.extras.getInt("volume"))
        assertEquals(0f, app.player.volume)
    }

    @Test fun historyAndStatusReachThePlatformAndOfflineSamplesFollow() {
        playing()
        app.until { history("Executado").size >= 2 && app.station.statusSamples().any { it.optString("playbackState") == "playing" } }
        // Waits until no journal row has an eventId the station already holds, so every row the
        // station accepted has left the local journal.
        app.until { app.station.history().map { it.getString("eventId") }.let { sent -> journal().none { it.getString("eventId") in sent } } }
        // From here the station refuses requests, which should turn the connection extra to
        // offline.
        app.station.unreachable = true
        app.until { app.extras.getString("connection") == "offline" }
        app.controller.pause()
        // As in pauseHoldsUntilPlay, a download that lands after the pause may replace the message.
        app.until { app.published.any { it.getString("message") == "Pausa manual" } }
        app.station.unreachable = false
        // Once the station is reachable again, a status sample taken while offline must reach it
        // within 60 s.
        app.until(60_000) { app.station.statusSamples().any { it.optString("connectionState") == "offline" } }
    }

    @Test fun operationRulesCapVolumeAndEndMusicAtThePartialSeconds() {
        config {
            // Start and end are equal, which the schedule rules treat as eligible all day, so the
            // volume cap is active the whole time.
            it.getJSONObject("operationRules").getJSONObject("volume").put("enabled", true).put("start", "00:00").put("end", "00:00")
                .put("volumeCapPercent", 30)
            // Partial music is on with 1 second, so each music item should be cut short by a seek
            // no earlier than 1 s in.
            it.getJSONObject("player").getJSONObject("partialMusicSchedule").put("enabled", true).put("seconds", 1)
        }
        val cuts = mutableListOf<Long>()
        app.player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                // Records the position at which each seek left an item that is not the jingle.
                // Those positions are the partial cuts.
                if (reason == Player.DISCONTINUITY_REASON_SEEK && old.mediaItem?.mediaMetadata?.albumTitle.toString() != "Sonora FM") cuts += old.positionMs
            }
        })
        playing()
        // The player volume is held at the 30 percent cap, while the next line shows the volume
        // extra still reporting 70.
        assertEquals(0.3f, app.player.volume, 0.001f)
        assertEquals(70, app.extras.getInt("volume"))
        app.until(60_000) { cuts.isNotEmpty() }
        assertTrue(cuts.all { it >= 1_000 })
        // A partial cut is not reported as an interruption.
        assertTrue(history("Interrompido").isEmpty())
    }

    @Test fun shutdownWindowStopsAndRestartsAsTheRuleSays() {
        // Every shutdown window here is "00:00" to "00:00", so an enabled rule covers the whole
        // day.
        fun shutdown(enabled: Boolean, manualRestart: Boolean) = reconfigure {
            it.getJSONObject("operationRules").getJSONObject("shutdown").put("enabled", enabled).put("start", "00:00").put("end", "00:00")
                .put("manualRestartAfter", manualRestart)
        }
        val off = "Desligado pelo horário definido pelo Admin Master."
        playing()
        shutdown(true, false)
        app.until { message() == off }
        assertFalse(app.player.isPlaying)
        // An active shutdown stops playback and also empties the queue.
        assertEquals(0, app.player.mediaItemCount)
        shutdown(false, false)
        // With manualRestartAfter false, playback resumes by itself once the rule is disabled.
        app.until { app.player.isPlaying }
        shutdown(true, true)
        app.until { message() == off }
        shutdown(false, true)
        app.until { !app.extras.getBoolean("shutdown") }
        // With manualRestartAfter true, the shutdown flag clears but the player stays stopped for
        // 3 s, waiting for play.
        app.advance(3_000)
        assertFalse(app.player.isPlaying)
    }

    @Test fun offlineOnlyCachedReserveMusicTheCachePolicyAllowsKeepsPlaying() {
        config { it.getJSONObject("player").put("cachePolicy", "music_only") }
        playing()
        // Both pl-calma tracks must have been downloaded once before the station goes away, so
        // they are in the cache while offline.
        app.until { gets("/media/calma-1.wav") == 1 && gets("/media/calma-2.wav") == 1 }
        app.station.unreachable = true
        app.until { app.extras.getString("connection") == "offline" }
        // Event ids recorded before going offline are excluded, so played() counts only rows
        // journaled while offline.
        val known = journal().map { it.getString("eventId") }.toSet()
        fun played() = journal().filter { it.getString("eventId") !in known && it.getString("status") == "Executado" }
        app.until(60_000) { played().size >= 3 }
        // The first offline row is left out of the check. Every later one must be music from
        // pl-calma.
        assertTrue(played().drop(1).all { it.getString("type") == "music" && it.getString("playbackPlaylistId") == "pl-calma" })
        // Audio ends at once under Robolectric, so the player may be between two items just now.
        app.until { app.player.isPlaying }
    }

    @Test fun mediaThatFailsToDownloadOrDecodeIsPutAsideForTheNext() {
        app.station.edit {
            val media = it.getJSONObject("catalog").getJSONArray("media").objects()
            media.first { m -> m.getString("id") == "m-pop-1" }.put("broken", true)
            // m-mpb-1 is given this sha256 value, and further down the test expects its
            // preparation to fail with invalid_media.
            media.first { m -> m.getString("id") == "m-mpb-1" }.put("sha256", "0".repeat(64))
        }
        playing()
        // Waits up to 60 s for m-pop-1 to be reported as Erro and for mpb-1.wav to be requested at
        // least once.
        app.until(60_000) { "m-pop-1" in history("Erro") && gets("/media/mpb-1.wav") >= 1 }
        fun events() = JSONObject(app.send("TG09_DIAGNOSTICS").extras.getString("diagnostics")!!).getJSONArray("events").objects()
        // The media chosen within the minute after the failure row.
        fun choices(rows: List<JSONObject>, failure: (JSONObject) -> Boolean): List<String> {
            val failed = rows.firstOrNull(failure) ?: return emptyList()
            val until = Instant.parse(failed.getString("at")).plusSeconds(60)
            // The identity check (!==) starts the slice exactly at the failure row object. For
            // example, a failure at 12:00:00 counts selections made up to 12:00:59.
            return rows.dropWhile { it !== failed }.filter { it.getString("event") == "selected" && Instant.parse(it.getString("at")) < until }
                .map { it.getString("mediaId") }
        }
        val decode = { r: JSONObject -> r.getString("event") == "finished" && r.getString("code") == "Erro" && r.optString("mediaId") == "m-pop-1" }
        val download = { r: JSONObject -> r.getString("event") == "prepare_failed" && r.optString("mediaId") == "m-mpb-1" }
        // Each failure must be followed by at least two selections within its minute before those
        // selections are inspected.
        app.until { events().let { choices(it, decode).size >= 2 && choices(it, download).size >= 2 } }
        val rows = events()
        assertEquals("invalid_media", rows.first(download).getString("code"))
        // Within a minute of its failure, the failed media is not chosen again.
        assertFalse("m-pop-1" in choices(rows, decode))
        assertFalse("m-mpb-1" in choices(rows, download))
        app.until { app.player.isPlaying }
    }
}
