/*
 * Exercises the screen's actions end to end through AppHarness: library search and favourites,
 * priority requests, playlist selection and its PIN lock, the help centre, notifications and music
 * requests, saved texts, admin override, partial music, snapshot paging, images and feature flags.
 * Actions go out as app.action or app.send intents. Results come back from app.snapshot, from
 * intents that return JSON in their extras (library, diagnostics, image), and from the station's
 * own data and request log. Station settings are changed before login in most tests, and after it
 * only together with an announcement.
 */
package br.com.tallavo.player

import android.os.Looper
import androidx.media3.common.Player
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The screen's actions, through the session, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreenActionsTest {
    private val app = AppHarness()
    private val station = app.station
    /**
     * Dates and clock times that the tests build, such as today's history range and the shutdown
     * window, are taken in this zone.
     */
    private val zone = ZoneId.of("America/Sao_Paulo")

    @After fun close() = app.close()

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * Pairs such as pageSize or historyOffset are passed through to the snapshot as query options.
     */
    private fun ui(vararg args: Pair<String, Any>) = app.snapshot(*args)
    private fun list(key: String) = ui().getJSONArray(key).objects()
    private fun help() = ui().getJSONObject("help")
    private fun ids(items: List<JSONObject>, key: String = "id") = items.map { it.getString(key) }
    private fun message() = app.extras.getString("message")
    private fun showsMessage(text: String) = app.until { message() == text }
    /**
     * The library intent returns its result as a JSON string in the extras, with the matches under
     * items.
     */
    private fun library(query: String, type: String = "") =
        JSONObject(app.send("TG09_LIBRARY", "query" to query, "type" to type).extras.getString("library")!!).getJSONArray("items").objects()
    private fun diagnostics() = JSONObject(app.send("TG09_DIAGNOSTICS").extras.getString("diagnostics")!!)
    private fun player(data: JSONObject) = data.getJSONObject("config").getJSONObject("player")
    /**
     * station.edit is used here only to read. It returns the lambda's value, and toString lets
     * numbers and arrays be compared as text, for example "2" or ["pl-mpb"].
     */
    private fun stationCatalog(key: String) = station.edit { it.getJSONObject("catalog").get(key).toString() }

    /** Logs in and waits for the first three items, so no download rewrites the message. */
    private fun ready() {
        app.login()
        // Polls diagnostics until the queue holds three items and nothing is still preparing.
        app.until { diagnostics().let { it.getInt("queueSize") == 3 && it.getInt("preparingCount") == 0 } }
    }

    @Test fun libraryFindsActiveMediaAndFavoritesSurviveARestart() {
        station.edit { data ->
            val media = data.getJSONObject("catalog").getJSONArray("media")
            media.getJSONObject(0).put("coverSrc", "/images/sol.jpg")
            // A copy of the second media with a new id and active false must never show up in
            // search results.
            media.put(JSONObject(media.getJSONObject(1).toString()).put("id", "m-old").put("active", false))
        }
        app.login()
        // The query is padded and in upper case, yet it still finds both pop items, so search
        // ignores surrounding spaces and case.
        val found = library(" AURORA ", "music")
        assertEquals(listOf("m-pop-1", "m-pop-2"), ids(found))
        assertEquals("/images/sol.jpg", found[0].getString("coverUrl"))
        // Results leave out src and playlistIds, and nothing starts as a favourite.
        assertFalse(found[0].has("src") || found[0].has("playlistIds") || found[0].getBoolean("favorite"))
        assertEquals(listOf("j-1"), ids(library("", "jingle_id")))
        assertEquals(listOf("m-pop-1"), ids(library("VERÃO")))
        app.action("favorite", "m-pop-2")
        // The favorite action toggles m-pop-2 on, and the library result shows it.
        assertTrue(library("cidade")[0].getBoolean("favorite"))

        app.stop()
        // A write cut short on an older platform leaves only the backup.
        File(app.app.filesDir, "native-journals").listFiles { f -> f.name.endsWith(".ui.json") }!!
            .forEach { assertTrue(it.renameTo(File("$it.bak"))) }
        app.start()
        // TG09_RESTORE brings back the earlier session, so authenticated turns true without a new
        // login.
        app.send("TG09_RESTORE")
        app.until { app.extras.getBoolean("authenticated") }
        assertTrue(library("cidade")[0].getBoolean("favorite"))
        app.action("favorite", "m-pop-2")
        // The same action toggles the favourite off again.
        assertFalse(library("cidade")[0].getBoolean("favorite"))
    }

    @Test fun priorityMusicIsTheNextMusicChosenAndDiagnosticsShowTheProgram() {
        ready()
        val selection = diagnostics().getJSONObject("selection")
        // The snapshot's selection lists the two selected playlists and counts 5 eligible music
        // items across them.
        assertEquals("[\"Pop\",\"MPB\"] 5", "${selection["selectedPlaylists"]} ${selection["eligibleMusicCount"]}")
        fun chosen() = diagnostics().getJSONArray("events").objects().filter { it.getString("event") == "selected" && it.optString("type") == "music" }
        fun prioritize(send: (String) -> Unit) {
            val queued = ids(diagnostics().getJSONArray("queue").objects(), "mediaId")
            // The candidate is the first listed id not already queued, so the priority has to
            // change what gets chosen.
            val id = listOf("m-pop-1", "m-pop-2", "m-pop-3", "m-mpb-1", "m-mpb-2").first { it !in queued }
            val before = chosen().size
            send(id)
            app.until { chosen().size > before }
            // The first music selection after the request must carry code priority_request and the
            // requested id.
            assertEquals("priority_request $id", chosen()[before].let { "${it.getString("code")} ${it.getString("mediaId")}" })
        }
        // The intent path: send the priority, then skip ahead so a new music choice is made.
        prioritize { app.send("TG09_PRIORITY", "id" to it); app.controller.seekToNextMediaItem() }
        // The first path's download must finish before the second path is tried.
        app.until { diagnostics().getInt("preparingCount") == 0 }
        prioritize { app.action("priority", it) }
    }

    @Test fun selectPlaylistTogglesAtTheStationReplansAndRefreshesOnConflict() {
        ready()
        val counts = list("playlists").associate { it.getString("id") to it.getInt("trackCount") }
        // Favoritas is listed as a playlist too, with 0 tracks while there are no favourites.
        assertEquals(mapOf("Favoritas" to 0, "pl-pop" to 3, "pl-mpb" to 2, "pl-calma" to 2), counts)
        fun selected(id: String) = list("playlists").first { it.getString("id") == id }.getBoolean("selected")
        app.action("select_playlist", "pl-pop")
        app.until { !selected("pl-pop") }
        // Toggling pl-pop off raises the station's revision to 2 and leaves only pl-mpb selected.
        assertEquals("2 [\"pl-mpb\"]", stationCatalog("playlistSelectionRevision") + " " + stationCatalog("selectedPlaylistIds"))
        app.until {
            // The queue is replanned: every queued music item now comes from MPB.
            list("queue").filter { it.getString("type") == "music" }
                .let { music -> music.isNotEmpty() && music.all { it.getString("playbackPlaylist") == "MPB" } }
        }
        // Another device moves the selection on: the stale revision is refused, and the app refreshes.
        station.edit { it.getJSONObject("catalog").put("playlistSelectionRevision", 7).put("selectedPlaylistIds", JSONArray().put("pl-mpb").put("pl-calma")) }
        app.action("select_playlist", "pl-calma")
        app.until { selected("pl-calma") }
        // The action sent with the stale revision gets exactly one 409. The app then refreshes and
        // shows pl-calma as selected, as the station now has it.
        assertEquals(1, station.requests().count { it.getInt("status") == 409 })
        app.action("select_playlist", "pl-calma")
        // After the refresh, the action carries revision 7, so the station accepts it and moves to
        // 8, toggling pl-calma off.
        app.until { stationCatalog("playlistSelectionRevision") == "8" }
        assertEquals("[\"pl-mpb\"]", stationCatalog("selectedPlaylistIds"))
    }

    @Test fun lockedPlaylistsNeedThePinAndStayUnlockedFiveMinutes() {
        station.edit { player(it).getJSONObject("playlistLock").put("enabled", true) }
        ready()
        fun unlocked() = ui().getJSONObject("permissions").getBoolean("playlistUnlocked")
        assertFalse(unlocked())
        app.action("select_playlist", "pl-calma")
        // Without an unlock, selecting a playlist only asks for the PIN.
        showsMessage("Informe o PIN solicitado para alterar as playlists.")
        app.action("playlist_unlock", pin = "0000")
        // A wrong PIN is refused and the playlists stay locked.
        showsMessage("A operação não foi autorizada. Confira as permissões ou o PIN informado.")
        assertFalse(unlocked())
        app.action("playlist_unlock", pin = "4321")
        showsMessage("Playlists liberadas por cinco minutos.")
        assertTrue(unlocked())
        app.action("select_playlist", "pl-calma")
        // Once unlocked, the selection reaches the station and raises the revision to 2.
        app.until { stationCatalog("playlistSelectionRevision") == "2" }
        // After 240 s the unlock still holds. After 301 s in all it has expired, which puts the
        // limit between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240))
        assertTrue(unlocked())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(unlocked())
    }

    @Test fun helpCentreLoadsMatchesQuestionsAndShowsArticles() {
        app.login()
        app.action("refresh_section", "help")
        // Loading the help section brings in 5 articles.
        app.until { help().optInt("total") == 5 }
        fun ask(question: String, type: String): List<JSONObject> {
            app.action("help_search", payload = JSONObject().put("query", question))
            // Each question waits for the matchType it expects: one result for an answer, several
            // for clarify, none for not-found.
            app.until { help().getString("matchType") == type }
            return help().getJSONArray("results").objects()
        }
        assertEquals(listOf("a-volume"), ids(ask("O volume está muito baixo", "answer")))
        assertEquals(listOf("a-bt-parear", "a-bt-queda"), ids(ask("bluetooth", "clarify")))
        assertTrue(ask("impressora fiscal", "not-found").isEmpty())
        app.action("help_article", "a-offline")
        // Opening an article shows it as the first entry of the help results.
        val article = help().getJSONArray("results").getJSONObject(0)
        assertTrue(article.getString("answer").startsWith("Sim. O aparelho guarda"))
    }

    @Test fun notificationsNoticesAndApprovedMusicRequests() {
        app.login()
        app.action("refresh_section", "notifications")
        app.until { ui().getInt("unread") == 2 }
        // Notifications list req-1 before nt-1, and 2 are unread.
        assertEquals(listOf("req-1", "nt-1"), ids(list("notifications")))
        app.action("notifications_read")
        app.action("notice_displayed", "nt-1")
        app.action("notice_confirm", "nt-1")
        app.until { ui().getInt("unread") == 0 }
        // Displaying and confirming the notice is recorded at the station once each.
        assertEquals(listOf("nt-1"), station.noticesDisplayed())
        assertEquals(listOf("nt-1"), station.noticesConfirmed())
        app.action("music_request", payload = JSONObject().put("query", "Garoa Fina"))
        app.until { list("notifications").size == 2 }
        // The new music request is the second notification and keeps the query as typed.
        val request = list("notifications")[1]
        assertEquals("Garoa Fina", request.getString("query"))
        // Approving the request with m-calma-1 makes that media a favourite, as the favourite
        // count and the library show.
        assertTrue(station.approveMusicRequest(request.getString("id"), "m-calma-1"))
        app.until { ui().getInt("favoriteCount") == 1 }
        assertTrue(library("brisa")[0].getBoolean("favorite"))
    }

    @Test fun savedTextsChangeAtTheStationUnlessThePolicyFixesThem() {
        app.login()
        fun texts() = ids(list("savedTexts"), "text")
        fun stationTexts() = station.edit { ids(it.getJSONArray("savedTexts").objects(), "text") }
        app.action("refresh_section", "calls")
        app.until { texts().size == 2 }
        // shortcut_save without an id creates a new text, and with st-caixa it rewrites that one.
        // shortcut_delete removes st-fechamento.
        app.action("shortcut_save", payload = JSONObject().put("title", "Promo").put("text", "Promoção no corredor dois."))
        app.action("shortcut_save", "st-caixa", JSONObject().put("title", "Caixa").put("text", "Caixa um livre."))
        app.action("shortcut_delete", "st-fechamento")
        val expected = listOf("Caixa um livre.", "Promoção no corredor dois.")
        app.until { texts() == expected }
        // The station holds the same two texts, in the same order as the app.
        assertEquals(expected, stationTexts())

        // The live event connection must be up, or the announcement below would not reach the app.
        app.until { app.extras.getBoolean("sse") }
        station.edit { player(it).getJSONObject("ttsPolicy").put("mode", "shortcuts") }
        station.announce("config")
        app.until { ui().getJSONObject("ttsPolicy").optString("mode") == "shortcuts" }
        // With the policy set to shortcuts, deleting a text must not change the station.
        app.action("shortcut_delete", "st-caixa")
        app.action("notifications_read")
        // The test waits for the later notifications_read request to reach the station before
        // checking that the station's texts are unchanged.
        app.until { station.requests().any { it.getString("path") == "/api/player/notifications/read" } }
        assertEquals(expected, stationTexts())
    }

    @Test fun classWarningAdminOverrideAndPartialMusic() {
        // The shutdown window runs from two minutes ago to thirty minutes ahead on the real clock,
        // formatted as hours and minutes by %tR.
        val now = LocalTime.now(zone)
        station.edit {
            it.getJSONObject("config").getJSONObject("operationRules").getJSONObject("shutdown").put("enabled", true)
                .put("start", "%tR".format(now.minusMinutes(2))).put("end", "%tR".format(now.plusMinutes(30)))
        }
        app.login()
        showsMessage("Desligado pelo horário definido pelo Admin Master.")
        app.action("class_warning")
        // The class warning action only shows a fixed message.
        showsMessage("O módulo de aviso de aula ainda não possui conteúdo publicado nesta versão da plataforma.")
        app.action("admin_override")
        app.action("admin_override", pin = "0000")
        // Override without a PIN and then with a wrong one leaves the shutdown in force.
        showsMessage("A operação não foi autorizada. Confira as permissões ou o PIN informado.")
        assertTrue(app.extras.getBoolean("shutdown"))
        app.action("admin_override", pin = "9999")
        // The accepted PIN lifts the shutdown.
        app.until { !app.extras.getBoolean("shutdown") }
        // Of the three override attempts, two reached the station's override path.
        assertEquals(2, station.requests().count { it.getString("path") == "/api/admin/override" })

        val schedule = JSONObject().put("enabled", true).put("seconds", 30).put("start", "08:00").put("end", "18:00").put("days", JSONArray())
        app.action("partial_save", payload = JSONObject().put("partialMusicSchedule", schedule))
        app.until { player(ui()).getJSONObject("partialMusicSchedule").getInt("seconds") == 30 }
        // The schedule stored at the station matches the one sent, serialised the same way.
        assertEquals("$schedule", station.edit { "${player(it)["partialMusicSchedule"]}" })
    }

    @Test fun snapshotGivesHomeDataInClampedFilteredPages() {
        ready()
        app.action("refresh_section", "help")
        app.action("refresh_section", "calls")
        fun page(snapshot: JSONObject, key: String) = snapshot.getJSONObject("pages").getJSONObject(key)
        // Each of three skips must add exactly one row to the history page's total.
        repeat(3) {
            val played = page(ui(), "history").getInt("total")
            // The controller sends next only while the session offers it, that is with a next item queued.
            app.until { app.controller.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM) }
            app.controller.seekToNextMediaItem()
            app.until { page(ui(), "history").getInt("total") == played + 1 }
        }
        // Downloads must finish and the help and saved-text sections must be loaded before the
        // snapshot is read.
        app.until { diagnostics().getInt("preparingCount") == 0 }
        app.until { list("savedTexts").size == 2 && help().optInt("total") == 5 }
        val home = ui("pageSize" to 100)
        assertTrue(home.getJSONObject("current").getString("id").isNotBlank())
        // Two items are queued after the current one, and four playlists are listed, including
        // Favoritas.
        assertEquals(2, home.getJSONArray("queue").length())
        assertEquals(4, home.getJSONArray("playlists").length())
        // A requested pageSize of 100 comes back as a limit of 40.
        assertEquals(40, page(home, "history").getInt("limit"))
        val history = home.getJSONArray("history").objects()
        val today = LocalDate.now(zone)
        // The three skipped items are all in today's range, and a range starting tomorrow has
        // none.
        assertEquals(3, page(ui("historyFrom" to "$today", "historyTo" to "$today"), "history").getInt("total"))
        assertEquals(0, page(ui("historyFrom" to "${today.plusDays(1)}"), "history").getInt("total"))
        assertEquals(history.count { it.getString("type") == "music" }, page(ui("historyType" to "music"), "history").getInt("total"))
        val oldest = ui("pageSize" to 0, "historyOffset" to 99, "notificationsOffset" to 1, "savedTextsOffset" to 5)
        // pageSize 0 becomes a limit of 1, and historyOffset 99 with a total of 3 becomes offset
        // 2, the last row, with hasMore false.
        assertEquals(listOf(2, 1, false), page(oldest, "history").let { listOf(it["offset"], it["limit"], it["hasMore"]) })
        assertEquals(history[0].getString("eventId"), oldest.getJSONArray("history").getJSONObject(0).getString("eventId"))
        assertEquals(listOf("nt-1"), ids(oldest.getJSONArray("notifications").objects()))
        // Offsets past the end clamp the same way: notificationsOffset 1 returns nt-1, and
        // savedTextsOffset 5 returns st-fechamento.
        assertEquals(listOf("st-fechamento"), ids(oldest.getJSONArray("savedTexts").objects()))
        // No playlist lock is configured here, so playlistUnlocked is true.
        assertTrue(home.getJSONObject("permissions").getBoolean("playlistUnlocked"))
    }

    /**
     * Native graphics mode lets the app decode and re-encode real images under Robolectric.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun imagesArePublishedCoversAndLogosAsSmallJpegs() {
        app.login()
        fun image(src: String) = app.send("TG09_IMAGE", "src" to src).extras.getByteArray("image")
        for ((src, side) in listOf("/images/cover-pop.png" to 360, "/images/logo-login.jpg" to 320)) {
            val bytes = image(src)!!
            // The first two bytes are the JPEG start-of-image marker, and the width shows each
            // image was scaled: 360 for the cover, 320 for the logo.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
            assertEquals(side, ImageIO.read(ByteArrayInputStream(bytes)).width)
        }
        // A path the station has not published returns no bytes.
        assertNull(image("/images/unpublished.png"))
        assertNull(image(""))
    }

    @Test fun actionsObeyTheirFeatureFlags() {
        // Search and playlist selection are switched off before login.
        station.edit { player(it).getJSONObject("features").put("search", false).put("playlistSelection", false) }
        ready()
        assertTrue(library("aurora").isEmpty())
        app.action("select_playlist", "pl-pop")
        showsMessage("As playlists são definidas pela administração desta rádio.")
        // The refused selection never reaches the station, so the revision stays at 1.
        assertEquals("1", stationCatalog("playlistSelectionRevision"))
    }
}
