/*
 * Decides whether a JSON schedule rule applies at a given instant in a named time zone. The
 * instant becomes a local day, a Sunday-based weekday and a minute of day. The daily time window
 * then fixes which day it is anchored to, and date ranges and weekday lists are tested against
 * that anchor day. playlistEligible first rejects malformed rules, then defers to eligible.
 */
package br.com.tallavo.player.nativecore

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object NativeSchedule {
    /**
     * weekday runs from 0 for Sunday to 6 for Saturday; minute counts minutes since local
     * midnight, so 14:05 gives 845.
     */
    data class CivilClock(val day: String, val weekday: Int, val time: String, val minute: Int, val second: Int)
    data class Window(val clock: CivilClock, val anchorDay: String, val anchorWeekday: Int, val inside: Boolean)
    /**
     * A null or unparseable zone id falls back to America/Sao_Paulo instead of throwing.
     */
    fun zone(value: String?): String = try { ZoneId.of(value ?: "America/Sao_Paulo").id } catch (e: Exception) { "America/Sao_Paulo" }
    fun parts(now: Instant, zone: String): CivilClock {
        val zoned = now.atZone(ZoneId.of(zone(zone))); return CivilClock(zoned.toLocalDate().toString(), zoned.dayOfWeek.value % 7, "%02d:%02d".format(Locale.ROOT, zoned.hour, zoned.minute), zoned.hour * 60 + zoned.minute, zoned.second)
    }
    /**
     * Returns the fallback for a missing value and null for anything not strictly HH:mm within
     * 00:00–23:59; 07:30 gives 450.
     */
    fun minutes(value: String?, fallback: Int): Int? {
        if (value.isNullOrEmpty()) return fallback
        if (!Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(value)) return null
        return value.take(2).toInt() * 60 + value.takeLast(2).toInt()
    }
    /**
     * Missing times default to the whole day (0 to 1440), while an invalid time makes the window
     * never inside.
     */
    fun window(rule: JSONObject, now: Instant, zone: String): Window {
        // An overnight window (start after end) seen before its end belongs to the previous day.
        val clock = parts(now, zone); val start = minutes(rule.optString("timeStart", rule.optString("start", "")), 0); val end = minutes(rule.optString("timeEnd", rule.optString("end", "")), 1440); val crosses = start != null && end != null && start > end; val fromPreviousDay = crosses && clock.minute < end!!
        // Equal start and end mean all day; otherwise the end minute is excluded. For 22:00–06:00
        // at 02:00, 120 is below 360, so the clock is inside and the anchor steps back one day,
        // with weekday (w+6)%7.
        val inside = start != null && end != null && (start == end || (if (!crosses) clock.minute in start until end else clock.minute >= start || clock.minute < end))
        return Window(clock, if (fromPreviousDay) LocalDate.parse(clock.day).minusDays(1).toString() else clock.day, if (fromPreviousDay) (clock.weekday + 6) % 7 else clock.weekday, inside)
    }
    fun dateStatus(rule: JSONObject, now: Instant, zone: String): String {
        if (rule.optString("status") == "suspended" || !rule.optBoolean("enabled", true)) return "suspended"
        if (rule.optString("status") == "ended") return "ended"; val w = window(rule, now, zone); val end = rule.optString("dateEnd"); val start = rule.optString("dateStart")
        // yyyy-MM-dd strings sort in calendar order, so string comparison works, and the end date
        // itself still counts as active.
        return when { end.isNotBlank() && w.anchorDay > end -> "ended"; start.isNotBlank() && w.anchorDay < start -> "scheduled"; else -> "active" }
    }
    fun eligible(rule: JSONObject, now: Instant, zone: String): Boolean {
        if (rule.optString("status") in setOf("suspended", "ended") || !rule.optBoolean("enabled", true)) return false
        val w = window(rule, now, zone); val start = rule.optString("dateStart"); val end = rule.optString("dateEnd")
        if (start.isNotBlank() && w.anchorDay < start) return false
        if (end.isNotBlank() && w.anchorDay > end) return false
        val weekdays = rule.optJSONArray("weekdays") ?: rule.optJSONArray("days")
        // An absent or empty weekday list allows every day.
        if (weekdays != null && weekdays.length() > 0 && (0 until weekdays.length()).none { weekdays.optInt(it, -1) == w.anchorWeekday }) return false
        return w.inside
    }

    // Blank, or a real calendar date written as yyyy-MM-dd.
    private fun validDay(value: String): Boolean = value.isBlank() || (Regex("\\d{4}-\\d{2}-\\d{2}").matches(value) && runCatching { LocalDate.parse(value).toString() == value }.getOrDefault(false))
    /**
     * A null rule becomes empty and is eligible all day unless seasonal.
     */
    fun playlistEligible(ruleOrNull: JSONObject?, seasonal: Boolean, now: Instant, zone: String): Boolean {
        val rule = ruleOrNull ?: JSONObject(); val start = rule.optString("dateStart"); val end = rule.optString("dateEnd")
        if (!validDay(start) || !validDay(end) || (start.isNotBlank() && end.isNotBlank() && start > end)) return false
        if (seasonal && (start.isBlank() || end.isBlank())) return false
        if (minutes(rule.optString("timeStart"), 0) == null || minutes(rule.optString("timeEnd"), 1440) == null) return false
        val weekdays = rule.optJSONArray("weekdays") ?: rule.optJSONArray("days")
        if (rule.has("weekdays") && rule.opt("weekdays") !is JSONArray) return false
        if (weekdays != null) {
            if (weekdays.length() > 7) return false
            for (index in 0 until weekdays.length()) {
                val raw = weekdays.opt(index)
                // Comparing the raw number with its integer form rejects fractions such as 1.5.
                if (raw !is Number || raw.toDouble() != weekdays.optInt(index, -1).toDouble() || weekdays.optInt(index, -1) !in 0..6) return false
            }
        }
        return eligible(rule, now, zone)
    }
}
