/*
 * Tracks a bound session and how long local use stays permitted, timed on the injected elapsed()
 * clock instead of wall time. bind checks a JSON proof, copies its identity fields and namespace,
 * and sets the deadline. refresh rebinds only for the same identity and namespace, and revoke
 * clears everything.
 */
package br.com.tallavo.player.nativecore

import java.time.Instant

import org.json.JSONObject

class NativeAuthorization(private val elapsed: () -> Long) {
    var bound: Boolean = false
        private set
    private var monotonicDeadline: Long = 0
    var context: JSONObject = JSONObject()
        private set
    var namespace: String = ""
        private set

    fun bind(value: JSONObject, serverNow: Long) {
        require(value.optBoolean("authenticated"))
        listOf("sessionId", "radioId", "deviceId", "cacheNamespace").forEach {
            require(value.optString(it).isNotBlank())
        }
        // The earlier of the two expiries minus serverNow: expiries of 10:00 and 09:00 at
        // serverNow 08:00 leave one hour.
        val wallRemaining = minOf(
            Instant.parse(value.getString("expiresAt")).toEpochMilli(),
            Instant.parse(value.getString("offlineExpiresAt")).toEpochMilli()
        ) - serverNow
        require(wallRemaining > 0)
        context = JSONObject()
            .put("sessionId", value.getString("sessionId"))
            .put("radioId", value.getString("radioId"))
            .put("deviceId", value.getString("deviceId"))
        namespace = value.getString("cacheNamespace")
        // Capped at 36 hours, so a 48-hour remainder still gives elapsed() plus 36 hours.
        monotonicDeadline = elapsed() + minOf(wallRemaining, 36L * 60 * 60 * 1000)
        bound = true
    }

    fun refresh(value: JSONObject, serverNow: Long) {
        // This fails when nothing is bound, because matches then returns false.
        require(matches(value))
        require(value.optString("cacheNamespace") == namespace)
        bind(value, serverNow)
    }

    fun matches(proof: JSONObject): Boolean {
        if (!bound) return false
        listOf("sessionId", "radioId", "deviceId").forEach {
            if (proof.optString(it) != context.optString(it)) return false
        }
        return true
    }

    /**
     * False after revoke or once elapsed() reaches the deadline.
     */
    fun permitsLocal(): Boolean = bound && elapsed() < monotonicDeadline

    fun remainingMs(): Long = (monotonicDeadline - elapsed()).coerceAtLeast(0)

    fun revoke() {
        bound = false
        monotonicDeadline = 0
        namespace = ""
        context = JSONObject()
    }
}
