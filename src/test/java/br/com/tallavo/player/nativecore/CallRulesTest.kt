/*
 * Checks the NativeCommandPolicy rules for when a remote command or program item is still timely
 * and when a journal entry may be pruned, then NativeJournal's persisted bookkeeping of commands,
 * TTS receipts and TTS request ids. Journal tests write journal.json in a temporary folder, and
 * reopening a NativeJournal on the same file shows what survives a restart. Times are epoch
 * milliseconds around at, which equals each command's default expiresAt.
 */
package br.com.tallavo.player.nativecore

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because the TemporaryFolder rule creates its root only once the test runs, after the
     * class is built.
     */
    private val file: File by lazy { File(folder.root, "journal.json") }
    private val at = 1_767_225_600_000L // 2026-01-01T00:00:00Z
    private val hour = 3_600_000L

    /**
     * The defaults build a valid command for radio r1 expiring exactly at at; passing null leaves
     * expiresAt out.
     */
    private fun command(id: String = "c1", radio: String = "r1", expires: String? = "2026-01-01T00:00:00Z") =
        JSONObject().put("id", id).put("radioId", radio).apply { expires?.let { put("expiresAt", it) } }

    @Test fun commandPolicy() {
        // A command is timely only strictly before its expiry, and only with a non-empty id, the
        // caller's radio and a parseable expiresAt.
        assertTrue(NativeCommandPolicy.timely(command(), "r1", at - 1))
        assertFalse(NativeCommandPolicy.timely(command(), "r1", at))
        assertFalse(NativeCommandPolicy.timely(command(id = ""), "r1", at - 1))
        assertFalse(NativeCommandPolicy.timely(command(radio = "r2"), "r1", at - 1))
        assertFalse(NativeCommandPolicy.timely(command(expires = null), "r1", at - 1))
        assertFalse(NativeCommandPolicy.timely(command(expires = "amanhã"), "r1", at - 1))

        // Pruning needs an acked, executed entry more than 72 hours past its expiry; exactly 72
        // hours keeps it.
        val done = JSONObject().put("acked", true).put("status", "executed").put("expiresAt", "2026-01-01T00:00:00Z")
        assertTrue(NativeCommandPolicy.prunable(done, at + 72 * hour + 1))
        assertFalse(NativeCommandPolicy.prunable(done, at + 72 * hour))
        assertFalse(NativeCommandPolicy.prunable(JSONObject(done.toString()).put("acked", false), at + 100 * hour))
        assertFalse(NativeCommandPolicy.prunable(JSONObject(done.toString()).put("status", "claimed"), at + 100 * hour))

        // A program item with no commandId is timely, while one tied to a command needs its own
        // commandExpiresAt and is timely strictly before it.
        assertTrue(NativeCommandPolicy.itemTimely(ProgramItem(JSONObject()), at))
        assertFalse(NativeCommandPolicy.itemTimely(ProgramItem(JSONObject(), commandId = "c1"), at))
        val item = ProgramItem(JSONObject().put("commandExpiresAt", "2026-01-01T00:00:00Z"), commandId = "c1")
        assertTrue(NativeCommandPolicy.itemTimely(item, at - 1))
        assertFalse(NativeCommandPolicy.itemTimely(item, at))
    }

    @Test fun commandsAreClaimedOnceFinishOnceAndAckTheirTtsReceipts() {
        val journal = NativeJournal(file)
        // The first claim wins, and no ack is pending while the command is only claimed.
        assertTrue(journal.claimCommand("c1", "2026-01-01T00:00:00Z", "tts-1"))
        assertFalse(journal.claimCommand("c1"))
        assertEquals(emptyList<Pair<String, String>>(), journal.pendingAcks())
        // Only the first finish counts, and tts-1 stays executed after the later failure report.
        journal.finishCommand("c1", true)
        journal.finishCommand("c1", false)
        journal.finishTts("tts-1", false)
        assertEquals(listOf("c1" to "executed"), journal.pendingAcks())
        assertEquals(listOf("tts-1" to "executed"), journal.pendingTtsReceipts())
        // A finished command cannot be claimed again; after both acks and a prune past 72 hours
        // the id is free.
        assertFalse(journal.claimCommand("c1"))
        journal.ackCommand("c1"); journal.ackTts("tts-1")
        assertEquals(emptyList<Pair<String, String>>(), journal.pendingAcks() + journal.pendingTtsReceipts())
        journal.pruneCommands(at + 72 * hour + 1)
        assertTrue(journal.claimCommand("c1"))

        // A command still claimed when the app restarts is failed, with its TTS call, also where
        // a write cut short on an older platform left only the backup.
        journal.claimCommand("c2", "", "tts-2")
        // Renaming the journal to its .bak name leaves only the backup, which the reopened journal
        // reads.
        assertTrue(file.renameTo(File("$file.bak")))
        val reopened = NativeJournal(file)
        // c2, claimed but never finished, comes back failed, and so does its tts-2.
        assertEquals(listOf("c2" to "failed"), reopened.pendingAcks().filter { it.first == "c2" })
        assertEquals(listOf("tts-2" to "failed"), reopened.pendingTtsReceipts())
    }

    @Test fun ackedTtsReceiptsAloneAreEvictedAbove500() {
        val journal = NativeJournal(file)
        // 503 receipts are finished and two acked, leaving 501 pending; going over 500 evicts only
        // acked receipts.
        repeat(503) { journal.finishTts("t$it", true) }
        journal.ackTts("t0"); journal.ackTts("t1")
        assertEquals(501, journal.pendingTtsReceipts().size)
        // t0 is gone, so its call can be recorded afresh.
        journal.finishTts("t0", false)
        assertTrue("t0" to "failed" in journal.pendingTtsReceipts())
    }

    @Test fun ttsRequestIds() {
        val journal = NativeJournal(file)
        // A 64-character digest; other strings fail, as the last assertion shows.
        val print = "a".repeat(64)
        // The same digest keeps its id through 599 999 ms and gets a new one at 600 000.
        val first = journal.ttsRequestId(print, 0)
        assertEquals(first, journal.ttsRequestId(print, 599_999))
        assertNotEquals(first, journal.ttsRequestId(print, 600_000))
        val other = "b".repeat(64)
        val id = journal.ttsRequestId(other, 0)
        // Once accepted at 5000, the id still holds at 6500 but is replaced by 7000, well inside
        // the ten-minute span.
        journal.ttsRequestAccepted(other, 5_000)
        assertEquals(id, journal.ttsRequestId(other, 6_500))
        assertNotEquals(id, journal.ttsRequestId(other, 7_000))
        assertTrue(runCatching { journal.ttsRequestId("not a digest", 0) }.isFailure)
    }
}
