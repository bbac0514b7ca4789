/*
 * Checks how Tg09Api reads a server-sent event stream, using a fake HttpURLConnection whose
 * status, content type and body each test sets. The read helper collects each event as its type
 * and its data's text, and passes the count so far to the keep-going check.
 */
package br.com.tallavo.player.nativecore

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Tg09ApiEventsTest {
    private fun api(status: Int = 200, type: String = "text/event-stream", body: () -> InputStream) =
        Tg09Api("https://localhost:8443", RuntimeEnvironment.getApplication()) { uri ->
            object : HttpURLConnection(uri.toURL()) {
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
                override fun getResponseCode() = status
                override fun getContentType() = type
                override fun getInputStream() = body()
            }
        }

    private fun read(stream: String, alive: (Int) -> Boolean = { true }): List<Pair<String, String>> {
        val events = mutableListOf<Pair<String, String>>()
        // The second lambda is polled as the keep-going check and receives the number of events
        // collected so far.
        api { stream.byteInputStream() }.events({ type, data -> events += type to data.toString() }, { alive(events.size) })
        return events
    }

    @Test fun parsesEventsAsTheServerFramesThem() {
        // Comment and retry lines are skipped. The two data lines of ready join into one JSON
        // object. The unnamed event gets the type "message". The "empty" event has no data and is
        // dropped. CRLF endings and a missing space after the colon are accepted. The final "cut"
        // event lacks its blank line and is never delivered.
        val stream = ": comment\nretry: 1000\nevent: ready\ndata: {\"a\":\ndata: 1}\n\n" +
            "data: {\"b\":2}\n\nevent: empty\n\nevent:notices\r\ndata:{\"c\":3}\r\n\r\nevent: cut\ndata: {}\n"
        assertEquals(
            listOf("ready" to "{\"a\":1}", "message" to "{\"b\":2}", "notices" to "{\"c\":3}"),
            read(stream),
        )
        // Once one event is collected the check returns false and reading stops.
        assertEquals(listOf("ready" to "{\"a\":1}"), read(stream) { it == 0 })
    }

    @Test fun refusesWhatIsNotAnEventStream() {
        // A non-200 status raises ProtocolFailure carrying that status, a JSON content type raises
        // IllegalArgumentException, a failing body read becomes TransportFailure, and data that is
        // not JSON raises JSONException.
        val failure = assertThrows(ProtocolFailure::class.java) { api(401) { "".byteInputStream() }.events({ _, _ -> }, { true }) }
        assertEquals(401, failure.status)
        assertThrows(IllegalArgumentException::class.java) { api(type = "application/json") { "{}".byteInputStream() }.events({ _, _ -> }, { true }) }
        assertThrows(TransportFailure::class.java) { api { throw IOException("reset") }.events({ _, _ -> }, { true }) }
        assertThrows(org.json.JSONException::class.java) { read("event: ready\ndata: not json\n\n") }
    }
}
