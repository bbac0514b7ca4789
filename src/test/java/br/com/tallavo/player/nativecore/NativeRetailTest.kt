/*
 * Tests NativeRetail, which journals the scheduled plays of retail-media campaigns to a file,
 * moves each due occurrence from pending through claimed to a terminal state and reports state
 * records to the callback given at construction. Time comes from the mutable clock, so tests move
 * it between calls; every campaign plays at 09:59 and 10:00 São Paulo time. A second NativeRetail
 * built on the same file shows what happens to open occurrences after a restart.
 */
package br.com.tallavo.player.nativecore

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NativeRetailTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = JSONObject().put("sessionId", "s1").put("radioId", "r1").put("deviceId", "d1")
    /**
     * Starts thirty seconds into the 09:59 slot, so that minute is already under way at
     * initialize.
     */
    private var clock = at("09:59:30")
    private val records = mutableListOf<JSONObject>()

    /** Local time on Monday 2026-01-05 in São Paulo (UTC-3). */
    private fun at(time: String) = LocalDateTime.parse("2026-01-05T$time").atZone(ZoneId.of("America/Sao_Paulo")).toInstant().toEpochMilli()
    /**
     * The clock lambda reads clock on each call, and state records are collected in records.
     */
    private fun retail(file: File) = NativeRetail(file, context, { clock }, { records += it })
    /**
     * Each campaign has two times and media whose src defaults to a path built from its id.
     */
    private fun campaign(id: String, src: String = "/media/$id.wav") = JSONObject().put("id", id).put("times", JSONArray().put("09:59").put("10:00"))
        .put("programmingTimeZone", "America/Sao_Paulo").put("media", JSONObject().put("id", "$id-audio").put("type", "retail_media").put("src", src))
    private fun list(vararg campaigns: JSONObject) = JSONArray(campaigns.toList())

    @Test fun journalsEachDueMinuteOnceFromStart() {
        val all = list(campaign("c1"), campaign("c2"))
        val retail = retail(File(folder.root, "r.json"))
        assertTrue(retail.initialize())
        assertEquals("a minute under way at start is skipped", 0, retail.scan(all))
        // At 10:00:05 the 10:00 minute is due for both campaigns, and a second scan adds nothing.
        clock = at("10:00:05")
        assertEquals(2, retail.scan(all))
        assertEquals(0, retail.scan(all))
        // peek shows c1 first, scheduled at 10:00 local (13:00 UTC), with an id made of the
        // campaign, local day, minute and a 16-hex-digit suffix.
        val entry = retail.peek(all)!!
        assertEquals("c1", entry.getString("campaignId"))
        assertEquals("2026-01-05T13:00:00Z", entry.getString("scheduledAt"))
        assertTrue(entry.getString("occurrenceId").matches(Regex("rm:c1:20260105:1000:[0-9a-f]{16}")))
        assertEquals(listOf("pending", "pending"), records.map { it.getString("state") })
        assertFalse("a campaign whose times do not hold the minute is refused", retail.entryAllowed(entry, campaign("c1").put("times", JSONArray().put("11:00"))))

        val restarted = retail(File(folder.root, "r.json"))
        assertTrue(restarted.initialize())
        // After the restart the pending entry is marked restart_unconfirmed and peek no longer
        // offers it.
        assertEquals("restart_unconfirmed", restarted.get(entry.getString("occurrenceId"))!!.getString("reason"))
        assertNull(restarted.peek(all))
    }

    @Test fun claimsCompletesAndReconciles() {
        val all = list(campaign("c1"), campaign("c2"), campaign("c3"))
        val retail = retail(File(folder.root, "r.json"))
        clock = at("10:00:05")
        // Here, with no initialize call, the 10:00 minute is journaled for all three campaigns.
        assertEquals(3, retail.scan(all))

        val first = retail.claim(all)!!
        val id = first.getString("occurrenceId")
        assertEquals("claimed", retail.get(id)!!.getString("state"))
        val media = all.getJSONObject(0).getJSONObject("media")
        // Media may play for a claimed occurrence only when it matches the campaign's media; a
        // different src is refused.
        assertTrue(retail.mediaAllowed(JSONObject(media.toString()).put("retailOccurrence", id), all))
        assertFalse(retail.mediaAllowed(JSONObject(media.toString()).put("src", "/media/x.wav").put("retailOccurrence", id), all))
        // Playback is reported as started before the successful completion that makes the state
        // executed.
        assertTrue(retail.started(id))
        assertTrue(retail.complete(id, true, "completed"))
        assertEquals("executed", retail.get(id)!!.getString("state"))
        assertFalse("a terminal occurrence stays as it is", retail.complete(id, false, "interrupted"))

        val second = retail.claim(all)!!.getString("occurrenceId")
        assertTrue(second.startsWith("rm:c2:"))
        // Completing without started keeps the reason no_playback_confirmation.
        retail.complete(second, true, "completed")
        assertEquals("no_playback_confirmation", retail.get(second)!!.getString("reason"))

        // Reconciling without c3 drops its pending occurrence as not_executed with
        // campaign_unavailable, leaving nothing to claim.
        assertTrue(retail.reconcile(list(campaign("c1"), campaign("c2"))))
        val dropped = records.last()
        assertEquals("c3" to "not_executed", dropped.getString("campaignId") to dropped.getString("state"))
        assertEquals("campaign_unavailable", dropped.getString("reason"))
        assertNull(retail.claim(all))
    }

    @Test fun mediaIdGivenOnlyOnTheCampaignKeepsItsOccurrence() {
        // The media object loses its id, so the campaign's mediaId has to supply it.
        val bare = campaign("c1").put("mediaId", "c1-audio").apply { getJSONObject("media").remove("id") }
        val retail = retail(File(folder.root, "r.json"))
        clock = at("10:00:05")
        assertEquals(1, retail.scan(list(bare)))
        assertEquals("c1-audio", retail.claim(list(bare))!!.getString("mediaId"))
    }
}
