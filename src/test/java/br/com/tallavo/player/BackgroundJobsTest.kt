/*
 * Exercises the service's background work against the station: the event stream and its
 * reconnection, announced refreshes, catalog revalidation, diagnostic requests, and scheduled
 * events and retail spots. Each test gets a fresh AppHarness, edits the station's data, announces
 * the change and then waits, with until, for the requests, history entries or published extras
 * that show the reaction. Clock times are taken in the station's programming time zone, so the
 * minutes written into the catalog are in that zone.
 */
package br.com.tallavo.player

import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app = AppHarness()
    private val station = app.station
    /**
     * station.edit returns the block's result, here the configured programming zone.
     */
    private val zone = ZoneId.of(station.edit { it.getJSONObject("config").getString("programmingTimeZone") })

    @After fun close() = app.close()

    private fun calls(method: String, path: String) = station.requests().count { it.getString("method") == method && it.getString("path") == path }
    private fun history(key: String, value: String) = station.history().filter { it.optString(key) == value }
    private fun tokens() = (0 until app.player.mediaItemCount).map { app.player.getMediaItemAt(it).mediaId }
    private fun helpResults() = app.snapshot().getJSONObject("help").getJSONArray("results").length()
    /**
     * Current time in that zone plus some minutes, as HH:mm; at 14:07 with plus 1 it gives
     * "14:08".
     */
    private fun minute(plus: Long = 0) = LocalTime.now(zone).plusMinutes(plus).format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun playing() {
        app.login()
        app.controller.play()
        // Announcements reach only a connected event stream.
        app.until { app.player.isPlaying && app.extras.getBoolean("sse") }
    }

    @Test fun eventStreamResyncsReactsAndEnds() {
        app.login()
        app.until { app.extras.getBoolean("sse") }
        // Baselines taken while the first stream is connected, so later counts show what happened
        // after the drop.
        val streams = calls("GET", "/api/player/events")
        val diagnostics = calls("GET", "/api/player/diagnostic-requests")
        val notifications = calls("GET", "/api/player/notifications")
        val status = calls("POST", "/api/player/status-batch")
        station.dropEventStreams()
        app.until { !app.extras.getBoolean("sse") }
        // 1.5 seconds of app time pass after the drop without a new stream request.
        app.advance(1_500)
        assertEquals("reconnects only after its backoff", streams, calls("GET", "/api/player/events"))
        // After reconnecting, the app polls diagnostics, notifications and status again, each
        // counted against its baseline.
        app.until {
            app.extras.getBoolean("sse") && calls("GET", "/api/player/diagnostic-requests") > diagnostics &&
                calls("GET", "/api/player/notifications") > notifications && calls("POST", "/api/player/status-batch") > status
        }

        val command = station.queueCommand(JSONObject().put("type", "unknown")).getString("id")
        app.until { station.commandAcks().any { it.getString("commandId") == command } }

        val notice = station.publishNotice("Reunião", "Reunião às 18h.")
        app.until { app.snapshot().getJSONArray("notifications").toString().contains(notice) }

        app.action("refresh_section", "help")
        // The action is resent at every check until the search yields exactly one result.
        app.until { app.action("help_article", "a-volume"); helpResults() == 1 }
        station.announce("help-center")
        // The help-center announcement fetches the section again (a second GET) and the earlier
        // results are gone.
        app.until { helpResults() == 0 && calls("GET", "/api/player/help-center") == 2 }

        val grants = calls("GET", "/api/player/cache-session")
        val polls = calls("GET", "/api/player/diagnostic-requests")
        station.announce("config")
        // The refresh ends with a diagnostics poll; the revocation waits for it so no request meets it first.
        app.until { calls("GET", "/api/player/cache-session") > grants && calls("GET", "/api/player/diagnostic-requests") > polls }

        station.revokeSession()
        app.until { app.extras.getString("message") == "Sessão revogada pelo servidor." }
        assertFalse(app.extras.getBoolean("authenticated"))
    }

    @Test fun refreshKeepsOrReplansAndChecksTheGrant() {
        app.login()
        // Logged in without play: the queue holds three items and the status message starts with
        // Pronto.
        app.until { app.player.mediaItemCount == 3 && app.extras.getString("message")!!.startsWith("Pronto") }
        val queued = tokens()
        // Three hundred one-second steps, five minutes of app time, lead to a refresh whose
        // catalog request is answered 304 and leaves the queue's media ids unchanged.
        repeat(300) { app.step(1_000) }
        app.until { app.extras.getString("message") == "Programação sincronizada." }
        assertEquals(304, station.requests().last { it.getString("path") == "/api/catalog" }.getInt("status"))
        assertEquals(queued, tokens())

        // Changing every media duration to 3 alters the catalog, so the announced refresh gets a
        // 200 and replaces all three queued items.
        station.edit { data ->
            val media = data.getJSONObject("catalog").getJSONArray("media")
            for (i in 0 until media.length()) media.getJSONObject(i).put("duration", 3)
        }
        station.announce("catalog")
        app.until { app.player.mediaItemCount == 3 && tokens().none { it in queued } }
        assertEquals(200, station.requests().last { it.getString("path") == "/api/catalog" }.getInt("status"))

        // A new cache namespace, seen on the config refresh, ends the session with the
        // authorization-context message.
        station.renewCacheNamespace()
        station.announce("config")
        app.until { app.extras.getString("message") == "Contexto de autorização alterado." }
        assertFalse(app.extras.getBoolean("authenticated"))
    }

    @Test fun diagnosticRequestIsAnsweredWithTheReport() {
        app.login()
        app.until { app.player.mediaItemCount == 3 }
        val id = station.requestDiagnostics()
        app.until { station.diagnosticAnswers().any { it.getString("requestId") == id } }
        val report = station.diagnosticAnswers().single().getJSONObject("report")
        assertEquals("online", report.getJSONObject("connection").getString("state"))
        // Paused because the test logged in but never pressed play.
        assertEquals("paused", report.getJSONObject("playback").getString("state"))
        assertTrue(report.getJSONObject("reserve").has("state"))
        assertTrue(report.get("errors") is JSONArray)
    }

    @Test fun scheduledEventsPlayOncePerTime() {
        playing()
        // Waits for the first half of a minute so the minute written below is still current when
        // the catalog reaches the app; the timeout covers one full wait.
        app.until(35_000) { LocalTime.now(zone).second < 30 }
        val now = JSONArray().put(minute())
        station.edit { data ->
            val events = data.getJSONObject("catalog").getJSONArray("events")
            events.getJSONObject(0).put("times", now)
            // A second, immediate event at the same minute whose media is expected to be reported
            // Indisponível.
            events.put(JSONObject().put("id", "ev-aviso").put("name", "Aviso").put("times", now).put("executionMode", "immediate")
                .put("media", JSONObject().put("id", "ev-aviso-audio").put("type", "event").put("src", "/audio/ausente.wav")))
        }
        station.announce("catalog")
        app.until {
            history("mediaId", "ev-abertura-audio").any { it.getString("status") == "Executado" } &&
                history("mediaId", "ev-aviso-audio").any { it.getString("status") == "Indisponível" }
        }
        // Five more seconds inside the same minute must not add a second history entry for either
        // event.
        app.advance(5_000)
        assertEquals(1, history("mediaId", "ev-abertura-audio").size)
        assertEquals(1, history("mediaId", "ev-aviso-audio").size)
    }

    @Test fun retailSpotIsJournaledClaimedPlayedAndRecorded() {
        playing()
        station.edit { data ->
            val retail = data.getJSONObject("catalog").getJSONArray("retailMedia")
            // The first retail campaign moves to the next minute; rm-aaa copies it with a media
            // that must be reported unavailable.
            val offers = retail.getJSONObject(0).put("times", JSONArray().put(minute(1)))
            retail.put(JSONObject(offers.toString()).put("id", "rm-aaa").put("media", JSONObject()
                .put("id", "rm-aaa-audio").put("type", "retail_media").put("src", "/audio/ausente.wav")))
        }
        station.announce("catalog")
        // Up to 100 seconds, since the spot is due only at the next minute.
        app.until(100_000) { history("campaignId", "rm-ofertas").any { it.getString("occurrenceStatus") == "executed" } }
        // The pending journal entry stays in the history beside the executed one.
        assertTrue(history("campaignId", "rm-ofertas").any { it.getString("occurrenceStatus") == "pending" })
        val failed = history("campaignId", "rm-aaa").single { it.getString("occurrenceStatus") != "pending" }
        assertEquals("Não executado", failed.getString("status"))
        assertEquals("media_unavailable", failed.getString("reason"))
    }
}
