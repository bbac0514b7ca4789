/*
 * Stateless checks that compare an ISO-8601 expiry against a caller-supplied now in epoch
 * milliseconds. A missing or unparseable expiry always yields false.
 */
package br.com.tallavo.player.nativecore

import java.time.Instant

import org.json.JSONObject

object NativeCommandPolicy {
    fun timely(command: JSONObject, radioId: String, now: Long): Boolean {
        // A blank id or a different radioId rejects the command before its expiry is parsed.
        if (command.optString("id").isBlank() || command.optString("radioId") != radioId) return false
        val expiresAt = runCatching { Instant.parse(command.getString("expiresAt")).toEpochMilli() }.getOrNull()
        return expiresAt != null && now < expiresAt
    }

    fun prunable(entry: JSONObject, now: Long): Boolean {
        if (!entry.optBoolean("acked") || entry.optString("status") !in setOf("executed", "failed")) return false
        val expiresAt = runCatching { Instant.parse(entry.getString("expiresAt")).toEpochMilli() }.getOrNull()
        // Acknowledged executed or failed entries qualify only when expired more than 72 hours
        // ago: an expiry at hour 0 is prunable after hour 72.
        return expiresAt != null && expiresAt < now - 72L * 60 * 60 * 1000
    }

    fun itemTimely(item: ProgramItem, now: Long): Boolean {
        // Items with no command id are always timely.
        if (item.commandId.isBlank()) return true
        val expiresAt = runCatching {
            Instant.parse(item.raw.getString("commandExpiresAt")).toEpochMilli()
        }.getOrNull()
        return expiresAt != null && now < expiresAt
    }
}
