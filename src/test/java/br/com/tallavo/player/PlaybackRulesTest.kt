/*
 * Checks the rules the playback jobs rely on by calling the nativecore classes directly, without a
 * session: how NativeProgram picks items, NativeSchedule windows, NativeOfflinePolicy decisions,
 * NativeJournal's caps and NativeCache's download checks. A small catalog is built by catalog()
 * and turned into a program with a seeded Random(7), so picks repeat from run to run. Tg09Api is
 * given a connection factory that records each requested path and always answers 200 with the same
 * WAV tone, so the cache tests can count downloads and check the file contents.
 */
package br.com.tallavo.player

import br.com.tallavo.player.nativecore.NativeCache
import br.com.tallavo.player.nativecore.NativeJournal
import br.com.tallavo.player.nativecore.NativeOfflinePolicy
import br.com.tallavo.player.nativecore.NativeProgram
import br.com.tallavo.player.nativecore.NativeSchedule
import br.com.tallavo.player.nativecore.NativeStorageFailure
import br.com.tallavo.player.nativecore.ProgramItem
import br.com.tallavo.player.nativecore.Tg09Api
import br.com.tallavo.player.nativecore.sha256
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StationStandIn

/** The rules the playback jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private val now = Instant.parse("2026-01-09T15:00:00Z") // Friday 12:00 in São Paulo
    /**
     * Each music entry has a src under /media named after its id and belongs to exactly one
     * playlist.
     */
    private fun music(id: String, playlist: String) =
        JSONObject().put("id", id).put("type", "music").put("src", "/media/$id.wav").put("playlistIds", JSONArray().put(playlist))
    /**
     * Three playlists, four music items and one jingle. The sequence alternates music and
     * jingle_id, with calma as the safety playlist and pop selected. Extra pairs are put last, so
     * they replace keys such as selectedPlaylistIds.
     */
    private fun catalog(vararg extra: Pair<String, Any>) = JSONObject()
        .put("playlists", JSONArray(listOf("pop", "mpb", "calma").map { JSONObject().put("id", it).put("name", it.uppercase()) }))
        .put("media", JSONArray(listOf(music("p1", "pop"), music("p2", "pop"), music("m1", "mpb"), music("c1", "calma"),
            JSONObject().put("id", "j1").put("type", "jingle_id").put("src", "/media/j1.wav"))))
        .put("sequence", JSONArray(listOf("music", "jingle_id"))).put("safetyPlaylistId", "calma")
        .put("selectedPlaylistIds", JSONArray().put("pop")).also { c -> extra.forEach { c.put(it.first, it.second) } }
    /**
     * The program is applied with an empty config object and the given catalog.
     */
    private fun program(catalog: JSONObject) = NativeProgram(Random(7)).apply { apply(JSONObject(), catalog) }

    @Test fun programFollowsSequenceSelectionFavouritesPriorityAndRecent() {
        val program = program(catalog())
        // Four picks go through the two-slot sequence twice, so types alternate music, jingle_id.
        val picks = List(4) { program.next(now)!! }
        assertEquals(listOf("music", "jingle_id", "music", "jingle_id"), picks.map { it.type })
        // playbackPlaylist carries the playlist's name, which catalog() builds in upper case, so
        // pop becomes "POP".
        assertTrue(picks.filter { it.type == "music" }.all { it.id in setOf("p1", "p2") && it.playbackPlaylist == "POP" })
        assertEquals("c1", program.nextForConnection(now, emptyList(), online = false)!!.id) // offline: safety playlist only

        // Resetting sequenceIndex to 0 makes the next pick a music slot again.
        program.sequenceIndex = 0
        program.noteStarted(ProgramItem(music("p1", "pop")))
        assertEquals("p2", program.next(now)!!.id) // the recently started one waits
        assertEquals("fresh", program.lastMusicDecision)
        program.sequenceIndex = 0
        program.noteStarted(ProgramItem(music("p2", "pop")))
        assertEquals("p1", program.next(now)!!.id) // all recent: the one heard longest ago
        assertEquals("recent_exhausted", program.lastMusicDecision)

        program.sequenceIndex = 0
        program.priorityIds.add("p2")
        // p2 is in priorityIds and is picked even though p1 is passed in the list argument. The
        // request is consumed, so priorityIds is empty afterwards.
        assertEquals("p2", program.next(now, listOf(ProgramItem(music("p1", "pop"))))!!.id)
        assertEquals("priority_request", program.lastMusicDecision)
        assertTrue(program.priorityIds.isEmpty())

        // No playlist is selected, only favourites, so music comes from the favorites set under
        // the name "Favoritas".
        val favourites = program(catalog("selectedPlaylistIds" to JSONArray(), "favoritesSelected" to true))
        favourites.favorites += "m1"
        val favourite = favourites.next(now)!!
        assertEquals("m1" to "Favoritas", favourite.id to favourite.playbackPlaylist)
        favourites.sequenceIndex = 0
        // Even with favourites selected, an offline pick falls back to the safety playlist.
        assertEquals("c1", favourites.nextForConnection(now, emptyList(), online = false)!!.id)
    }

    @Test fun scheduleWindowsWrapMidnightAndKeepTheirStartDay() {
        fun at(local: String) = LocalDateTime.parse(local).atZone(ZoneId.of("America/Sao_Paulo")).toInstant()
        // The window runs from 22:00 to 02:00 and is limited to weekday 5.
        val overnight = JSONObject().put("start", "22:00").put("end", "02:00").put("weekdays", JSONArray().put(5))
        val zone = "America/Sao_Paulo"
        assertTrue(NativeSchedule.eligible(overnight, at("2026-01-09T23:00:00"), zone)) // Friday night
        assertTrue(NativeSchedule.eligible(overnight, at("2026-01-10T01:00:00"), zone)) // Saturday 01:00 counts as Friday
        // Saturday 23:00 opens a window that would start on Saturday, which is not weekday 5.
        assertFalse(NativeSchedule.eligible(overnight, at("2026-01-10T23:00:00"), zone))
        assertFalse(NativeSchedule.eligible(overnight, at("2026-01-09T12:00:00"), zone))
        // Equal start and end make the window eligible all day.
        assertTrue(NativeSchedule.eligible(JSONObject().put("start", "05:00").put("end", "05:00"), at("2026-01-09T12:00:00"), zone))
        // "24:00" is not accepted as a start, so this window is never eligible.
        assertFalse(NativeSchedule.eligible(JSONObject().put("start", "24:00").put("end", "05:00"), at("2026-01-09T12:00:00"), zone))
        // A dateEnd before the checked day rules the entry out, whatever the time.
        assertFalse(NativeSchedule.eligible(JSONObject().put("dateEnd", "2026-01-08"), at("2026-01-09T12:00:00"), zone))
        assertFalse(NativeSchedule.eligible(JSONObject().put("enabled", false), at("2026-01-09T12:00:00"), zone))
    }

    /**
     * The first argument is the cache policy, the second the item and the fourth the safety
     * playlist id. The cases below show how the third and fifth Boolean arguments and
     * alreadyAudible change the result.
     */
    @Test fun offlinePolicyStartsOnlyReserveMusicAndCachedAudioThePolicyAllows() {
        val calma = ProgramItem(music("c1", "calma"))
        val pop = ProgramItem(music("p1", "pop"))
        val jingle = ProgramItem(JSONObject().put("type", "jingle_id"))
        assertTrue(NativeOfflinePolicy.mayStartReserved("music_only", pop, true, "calma", true))
        assertTrue(NativeOfflinePolicy.mayStartReserved("music_only", calma, false, "calma", true))
        // An item whose playlist is given only through the ProgramItem arguments, with "calma"
        // matching the safety id, also counts as reserve.
        assertTrue(NativeOfflinePolicy.mayStartReserved("music_only", ProgramItem(JSONObject().put("type", "music"), "Calma", "calma"), false, "calma", true))
        assertFalse(NativeOfflinePolicy.mayStartReserved("all_audio", pop, false, "calma", true))
        // With the fifth argument false, even the calma item may not start.
        assertFalse(NativeOfflinePolicy.mayStartReserved("all_audio", calma, false, "calma", false))
        // alreadyAudible = true lets pop continue under music_only even with the third argument
        // false.
        assertTrue(NativeOfflinePolicy.mayStartReserved("music_only", pop, false, "calma", true, alreadyAudible = true))
        assertTrue(NativeOfflinePolicy.mayStartReserved("all_audio", jingle, false, "calma", true))
        // A jingle may start under all_audio but not under music_only.
        assertFalse(NativeOfflinePolicy.mayStartReserved("music_only", jingle, false, "calma", true))
        assertTrue(NativeOfflinePolicy.mayStart("music_only", "music", false))
        assertFalse(NativeOfflinePolicy.mayStart("music_only", "jingle_id", false))
    }

    @Test fun journalCapsUnsentHistoryAndItsOwnSize() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "j.operations.json")
        // The file is written with 2,000 unsent history rows, which is enough to fill the journal
        // before it is opened.
        val rows = JSONArray((0 until 2_000).map { JSONObject().put("eventId", "e$it") })
        file.writeText(JSONObject().put("history", rows).put("commands", JSONObject()).put("events", JSONObject()).toString())
        val journal = NativeJournal(file)
        journal.append(JSONObject().put("eventId", "e5")) // a resend is ignored even when full
        // A new eventId is refused with IllegalStateException while the history is full.
        assertThrows(IllegalStateException::class.java) { journal.append(JSONObject().put("eventId", "new")) }
        val batch = journal.historyBatch()
        // A batch to send holds at most 100 rows.
        assertEquals(100, batch.length())
        journal.historyAccepted((0 until 100).map { "e$it" }.toSet())
        // Accepting the first 100 ids removes those rows, so the next batch starts at e100.
        assertEquals("e100", journal.historyBatch().getJSONObject(0).getString("eventId"))
        journal.append(JSONObject().put("eventId", "new"))
        // 2,000 rows minus 100 accepted, plus 1 appended, leaves 1,901 rows in the file.
        assertEquals(1_901, JSONObject(file.readText()).getJSONArray("history").length())

        // A row with over 4,200,000 characters is refused with NativeStorageFailure. After that
        // the journal is marked unusable and even historyBatch throws.
        assertThrows(NativeStorageFailure::class.java) { journal.append(JSONObject().put("eventId", "big").put("x", "x".repeat(4_200_000))) }
        assertFalse(journal.usable)
        assertThrows(NativeStorageFailure::class.java) { journal.historyBatch() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val tone = StationStandIn.wav("tone", 0.5)
    private val downloads = mutableListOf<String>()
    /**
     * Every connection answers 200 with the same tone bytes, whatever the path, and downloads
     * records each requested path in order.
     */
    private val api = Tg09Api("https://station.test", app) { uri ->
        downloads += uri.path
        object : HttpURLConnection(uri.toURL()) {
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
            override fun getResponseCode() = 200
            override fun getInputStream() = ByteArrayInputStream(tone)
        }
    }
    /**
     * Extra pairs are put into the media object, so a test can add sha256 or fileSize.
     */
    private fun item(id: String, vararg extra: Pair<String, Any>) =
        ProgramItem(JSONObject().put("id", id).put("type", "music").put("src", "/media/$id.wav").also { o -> extra.forEach { o.put(it.first, it.second) } })

    @Test fun cachePrepareChecksBytesHonoursCancelAndReusesFiles() {
        // The permission check always returns true here.
        val cache = NativeCache(app, api, "op|s|ns") { true }
        val good = item("a", "sha256" to sha256(tone), "fileSize" to tone.size)
        val file = cache.prepare(good)
        assertTrue(file.readBytes().contentEquals(tone))
        // A second prepare of the same item returns the same file without another request, as the
        // single entry in downloads shows.
        assertEquals(file, cache.prepare(good))
        assertEquals(listOf("/media/a.wav"), downloads)

        // Item c declares a fileSize one byte larger than the tone. For both items, prepare must
        // throw and nothing may be cached.
        for (bad in listOf(item("b", "sha256" to "0".repeat(64)), item("c", "fileSize" to tone.size + 1))) {
            assertThrows(IllegalStateException::class.java) { cache.prepare(bad) }
            assertNull(cache.cached(bad))
        }
        // A cancel check that returns true ends prepare with CancellationException.
        assertThrows(CancellationException::class.java) { cache.prepare(item("d")) { true } }
        assertNull(cache.cached(item("d")))
        assertEquals(listOf(file.name), file.parentFile!!.list()!!.toList()) // no partial file is left
    }

    @Test fun cacheAnswersOnlyWhilePermittedAndPruneKeepsProtectedAndReserve() {
        var permitted = true
        // The permission lambda reads permitted on each call, so changing the variable takes
        // effect at once.
        val cache = NativeCache(app, api, "op|s2|ns") { permitted }
        val (a, b, c) = listOf(item("a"), item("b"), item("c")).onEach { cache.prepare(it) }
        cache.setReserve(listOf(b))
        // prune keeps the items passed to it (a) and the reserve (b), and drops the rest (c).
        cache.prune(listOf(a))
        assertNotNull(cache.cached(a)); assertNotNull(cache.cached(b)); assertNull(cache.cached(c))
        permitted = false
        // While not permitted, cached answers null even for a file still on disk.
        assertNull(cache.cached(a))
        assertThrows(CancellationException::class.java) { cache.prepare(c) }
        // clear removes the files, so a stays missing after permission returns.
        cache.clear()
        permitted = true
        assertNull(cache.cached(a))
    }
}
