/*
 * Checks the rules behind the screen actions: paging and history filters in NativeUiPolicy,
 * selection locks, feature defaults and image source checks, building and applying playlist
 * selections in NativeServerPreferences, help search in NativeHelpMatcher, and the size bound of
 * UiImageCache. Most tests build their JSON in memory, but the help test reads its data from
 * stubs/station.json. The shared ctx and catalog hold one selected playlist at revision 4, and one
 * test checks that applying a selection leaves that catalog unchanged.
 */
package br.com.tallavo.player

import br.com.tallavo.player.nativecore.NativeHelpMatcher
import br.com.tallavo.player.nativecore.NativeServerPreferences
import br.com.tallavo.player.nativecore.NativeUiPolicy
import br.com.tallavo.player.nativecore.UiImageCache
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the screen actions rest on. */
class ScreenRulesTest {
    /**
     * Copies a JSONArray into a Kotlin list so that results can be compared with assertEquals.
     */
    private fun JSONArray.list() = (0 until length()).map { get(it) }
    /**
     * Reads the "n" marker of each item on a page, which shows which input rows the page kept and
     * in what order.
     */
    private fun ns(page: JSONObject) = page.getJSONArray("items").list().map { (it as JSONObject).getInt("n") }
    private val ctx = JSONObject().put("sessionId", "s")
    /**
     * Two playlists with only p1 selected, at selection revision 4; selection bodies must carry
     * this revision as expectedRevision.
     */
    private val catalog = JSONObject().put("radioId", "r1").put("playlistSelectionRevision", 4)
        .put("selectedPlaylistIds", JSONArray().put("p1"))
        .put("playlists", JSONArray().put(JSONObject().put("id", "p1").put("name", "Pop")).put(JSONObject().put("id", "p2").put("name", "MPB")))

    /**
     * With 95 rows and limit 40, offset 200 is pulled back to 80, the start of the last page (40 ×
     * 2), which holds rows 80 to 94 and has nothing after it. A negative offset becomes 0, a limit
     * of 500 is cut to 40, a limit of 0 is raised to 1, and an empty list pages from offset 0 even
     * when 7 is asked.
     */
    @Test fun pagesAreClampedToSizeAndToTheLastPage() {
        val rows = (0 until 95).map { JSONObject().put("n", it) }
        val last = NativeUiPolicy.page(rows, 200, 40)
        assertEquals(80, last.getInt("offset"))
        assertEquals((80..94).toList(), ns(last))
        assertFalse(last.getBoolean("hasMore"))
        val first = NativeUiPolicy.page(rows, -5, 500)
        assertEquals(listOf(0, 40, true), listOf(first["offset"], first["limit"], first["hasMore"]))
        assertEquals(1, NativeUiPolicy.page(rows, 0, 0).getInt("limit"))
        assertEquals(0, NativeUiPolicy.page(emptyList(), 7).getInt("offset"))
    }

    /**
     * Rows 0 and 1 share a UTC day and row 1 is a jingle, while row 2 is a day later; day filters
     * are compared against the local date in the zone given.
     */
    @Test fun historyPagesStartAtTheNewestWithDayAndTypeFilters() {
        val rows = listOf("2026-01-05T02:00:00Z" to "music", "2026-01-05T12:00:00Z" to "jingle_id", "2026-01-06T12:00:00Z" to "music")
            .mapIndexed { n, (at, type) -> JSONObject().put("n", n).put("playedAt", at).put("type", type) }
        // 02:00Z is still 4 January in São Paulo; a bad zone falls back to São Paulo.
        assertEquals(listOf(0), ns(NativeUiPolicy.historyPage(rows, "America/Sao_Paulo", "", "2026-01-04", "all", 0, 40)))
        // The unknown zone is read as São Paulo, where row 0 falls a day earlier and is cut, while
        // row 2, a day later, still passes, so this argument is not an exact-day match.
        assertEquals(listOf(1, 2), ns(NativeUiPolicy.historyPage(rows, "Bad/Zone", "2026-01-05", "", "", 0, 40)))
        // With no filters and limit 2, the first page holds the two newest rows, 1 and 2, listed
        // in input order.
        assertEquals(listOf(1, 2), ns(NativeUiPolicy.historyPage(rows, "UTC", "", "", "", 0, 2)))
        // Offset 9 is clamped to the last page, which with three rows and limit 2 holds only the
        // oldest row, 0.
        assertEquals(listOf(0), ns(NativeUiPolicy.historyPage(rows, "UTC", "", "", "", 9, 2)))
    }

    @Test fun selectionFeaturesLocksAndImageSources() {
        val open = JSONObject().put("player", JSONObject())
        assertTrue(NativeUiPolicy.canSelect(open, 10, 0))
        // A locked player refuses selection when the last two arguments are equal (10, 10) but
        // allows it at 10 and 11.
        val locked = JSONObject().put("player", JSONObject().put("playlistLock", JSONObject().put("locked", true)))
        assertFalse(NativeUiPolicy.canSelect(locked, 10, 10))
        assertTrue(NativeUiPolicy.canSelect(locked, 10, 11))
        // Turning the playlistSelection feature off refuses selection whatever numbers are passed.
        val off = JSONObject().put("player", JSONObject().put("features", JSONObject().put("playlistSelection", false)))
        assertFalse(NativeUiPolicy.canSelect(off, 10, 99))
        // With no features object, classWarnings reads as off and search as on, so the defaults
        // differ per feature.
        assertFalse(NativeUiPolicy.feature(open, "classWarnings"))
        assertTrue(NativeUiPolicy.feature(open, "search"))
        val origin = "https://localhost:8443"
        // Only the plain path passes; a protocol-relative host, plain http, a missing port, a
        // fragment and user info in the authority are each refused even though every one of them
        // is published.
        val published = setOf("/images/a.png", "//evil.example/a", "http://localhost:8443/a", "https://localhost/a", "/a#x", "https://u@localhost:8443/a")
        assertEquals(listOf("/images/a.png"), published.filter { NativeUiPolicy.imageAllowed(it, origin, published) })
        // An explicit port 443 matches an https origin written without a port.
        assertTrue(NativeUiPolicy.imageAllowed("https://cdn.example:443/a", "https://cdn.example", setOf("https://cdn.example:443/a")))
    }

    @Test fun selectionBodiesToggleKnownAllowedPlaylistsAtTheRevision() {
        // Toggling MPB by name adds p2 to the selected p1, and the body carries revision 4 from
        // the catalog, the operator PIN passed last and the session id from ctx.
        val body = NativeServerPreferences.selectionToggleBody(JSONObject(), catalog, "MPB", ctx, "4321")
        assertEquals(setOf("p1", "p2"), body.getJSONArray("playlistIds").list().toSet())
        assertEquals(listOf<Any>(4L, "4321", "s"), listOf(body.getLong("expectedRevision"), body.getString("operatorPin"), body.getString("sessionId")))
        // Favoritas sets favoritesSelected unless the config turns the favorites feature off.
        assertTrue(NativeServerPreferences.selectionToggleBody(JSONObject(), catalog, "Favoritas", ctx).getBoolean("favoritesSelected"))
        val noFavorites = JSONObject().put("player", JSONObject().put("features", JSONObject().put("favorites", false)))
        assertFalse(NativeServerPreferences.selectionToggleBody(noFavorites, catalog, "Favoritas", ctx).getBoolean("favoritesSelected"))
        // An empty allowedPlaylistIds list allows no playlist at all.
        val allowNone = JSONObject().put("player", JSONObject().put("allowedPlaylistIds", JSONArray()))
        // Each case throws: removing p1, the only selected playlist; an id the catalog lacks; and
        // p2 when the allowed list is empty.
        for ((config, id) in listOf(JSONObject() to "p1", JSONObject() to "p9", allowNone to "p2")) {
            assertThrows(IllegalArgumentException::class.java) { NativeServerPreferences.selectionToggleBody(config, catalog, id, ctx) }
        }
    }

    @Test fun appliedSelectionsMustBeCurrentKnownAndOfThisRadio() {
        fun response(revision: Long, radio: String = "r1", id: String = "p2") = JSONObject().put("radioId", radio)
            .put("playlistIds", JSONArray().put(id)).put("playlistSelectionRevision", revision).put("favoritesSelected", true)
        // Revision 5, above the catalog's 4, is applied: the active playlists come back as names,
        // favorites included, the config records revision 5 and the passed catalog keeps its old
        // selection.
        val (config, updated) = NativeServerPreferences.applySelection(JSONObject(), catalog, response(5))
        assertEquals(setOf("MPB", "Favoritas"), updated.getJSONArray("activePlaylists").list().toSet())
        assertEquals(5, config.getJSONObject("player").getInt("playlistSelectionRevision"))
        assertEquals(listOf("p1"), catalog.getJSONArray("selectedPlaylistIds").list())
        // Rejected: an older revision, a response for another radio and an unknown playlist id.
        for (stale in listOf(response(3), response(5, radio = "r2"), response(5, id = "p9"))) {
            assertThrows(IllegalArgumentException::class.java) { NativeServerPreferences.applySelection(JSONObject(), catalog, stale) }
        }
        // localState keeps favorites and history, adds version and leaves out token.
        val local = NativeServerPreferences.localState(JSONObject().put("favorites", JSONArray()).put("token", "x").put("history", JSONArray()))
        assertEquals(setOf("version", "favorites", "history"), local.keys().asSequence().toSet())
    }

    @Test fun helpMatcherAnswersClarifiesOrFindsNothing() {
        // The expected ids below depend on the contents of this file.
        val help = JSONObject(File("stubs/station.json").readText()).getJSONObject("helpCenter")
        // Renders each result as its type and candidate ids, so "answer:a-volume" means one direct
        // answer.
        fun search(q: String, data: JSONObject = help, category: String = "") = NativeHelpMatcher.search(q, data, category)
            .let { r -> r.getString("type") + ":" + r.getJSONArray("candidates").list().joinToString(",") { (it as JSONObject).getString("id") } }
        // normalize lowercases, strips accents and punctuation, joins "Wi-Fi" into one word and
        // collapses repeated spaces.
        assertEquals("wifi nao conecta", NativeHelpMatcher.normalize("Wi-Fi  NÃO conecta!"))
        assertEquals("answer:a-volume", search("O VOLUME está muito baixo?"))
        assertEquals("answer:a-offline", search("a rádio toca offline sem internet"))
        // A query matching two answers asks for clarification and lists both.
        assertEquals("clarify:a-bt-parear,a-bt-queda", search("bluetooth"))
        // Queries with no matching answer, or with matches only outside the requested category,
        // return no candidates.
        assertEquals("not-found:", search("impressora fiscal"))
        assertEquals("not-found:", search("como fazer"))
        assertEquals("not-found:", search("volume", category = "hc-rede"))
        // Deep copy through a string so that the shared help object stays unchanged.
        val closed = JSONObject(help.toString())
        // Deactivating the third category also hides the bluetooth answers found earlier.
        closed.getJSONArray("categories").getJSONObject(2).put("active", false)
        assertEquals("not-found:", search("bluetooth", closed))
    }

    /**
     * 24 entries fill the cache; reading k0 marks it recent, so adding k24 evicts k1, the least
     * recently used.
     */
    @Test fun imageCacheKeepsTheTwentyFourMostRecentlyRead() {
        val cache = UiImageCache()
        repeat(24) { cache["k$it"] = ByteArray(0) }
        cache["k0"]
        cache["k24"] = ByteArray(0)
        assertEquals(24, cache.size)
        assertTrue("k0" in cache)
        assertFalse("k1" in cache)
    }
}
