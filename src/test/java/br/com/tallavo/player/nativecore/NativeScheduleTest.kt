/*
 * Checks NativeSchedule: parts turns an instant into the civil day, weekday, time, minute of day
 * and seconds in the programming zone, and eligible applies weekday, status and date bounds to
 * that local day. Both tests use one instant, 10:05:09 on a Monday in São Paulo.
 */
package br.com.tallavo.player.nativecore

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeScheduleTest {
    private val monday = Instant.parse("2026-01-05T13:05:09Z")
    private fun event(vararg weekdays: Int) = JSONObject().put("times", JSONArray().put("10:05")).put("weekdays", JSONArray(weekdays.toList()))

    @Test fun eventClockFollowsTheProgrammingZone() {
        // Weekday 1 is Monday, 605 is 10 × 60 + 5 minutes and 9 is the seconds.
        assertEquals(NativeSchedule.CivilClock("2026-01-05", 1, "10:05", 605, 9), NativeSchedule.parts(monday, "America/Sao_Paulo"))
        // Kathmandu is UTC+5:45, so 13:05 UTC reads 18:50.
        assertEquals("18:50", NativeSchedule.parts(monday, "Asia/Kathmandu").time)
        // 02:30 UTC is still Sunday evening in São Paulo, weekday 0.
        assertEquals("2026-01-04" to 0, NativeSchedule.parts(Instant.parse("2026-01-05T02:30:00Z"), "America/Sao_Paulo").let { it.day to it.weekday })
        assertEquals("an unknown zone falls back", "10:05", NativeSchedule.parts(monday, "Nowhere/City").time)
    }

    @Test fun eventEligibility() {
        val zone = "America/Sao_Paulo"
        assertTrue(NativeSchedule.eligible(event(1, 3), monday, zone))
        // An empty weekdays list matches any day.
        assertTrue(NativeSchedule.eligible(event(), monday, zone))
        assertFalse(NativeSchedule.eligible(event(0, 2), monday, zone))
        assertFalse(NativeSchedule.eligible(event(1).put("status", "suspended"), monday, zone))
        // A start date after the local day excludes the event, while start and end on that same
        // day include it.
        assertFalse(NativeSchedule.eligible(event(1).put("dateStart", "2026-01-06"), monday, zone))
        assertTrue(NativeSchedule.eligible(event(1).put("dateStart", "2026-01-05").put("dateEnd", "2026-01-05"), monday, zone))
    }
}
