/*
 * Tracks the server-side effects of one login attempt so that a failed login can log out any
 * session the server confirmed. credentialsAccepted counts only when the attempt was built
 * withCredentials. sessionConfirmed keeps a copy of the context only after that, and only when all
 * three ids are non-blank. cleanup then posts a logout for that copy and clears the cookie only
 * after a matching receipt.
 */
package br.com.tallavo.player.nativecore

internal class NativeLoginAttempt(
    private val withCredentials: Boolean,
) {
    data class SessionContext(
        val sessionId: String,
        val radioId: String,
        val deviceId: String,
    )

    data class LogoutReceipt(
        val ok: Boolean,
        val sessionId: String,
    )

    private var accepted = false
    private var owned: SessionContext? = null

    fun credentialsAccepted() {
        if (withCredentials) accepted = true
    }

    fun sessionConfirmed(context: SessionContext) {
        if (accepted && context.sessionId.isNotBlank() && context.radioId.isNotBlank() && context.deviceId.isNotBlank()) {
            owned = context.copy()
        }
    }

    /**
     * Reports "pending" when credentials were accepted but no complete session context was stored.
     */
    fun cleanupState(): String = if (accepted) "pending" else "not-created"

    // Logs out the owned session; a newer attempt taking over at any point makes this one "superseded".
    fun cleanup(
        isCurrent: () -> Boolean,
        postLogout: (SessionContext) -> LogoutReceipt,
        clearCookie: () -> Boolean,
    ): String {
        if (!isCurrent()) return "superseded"
        val context = owned ?: return cleanupState()
        return try {
            val receipt = postLogout(context.copy())
            if (!isCurrent()) return "superseded"
            // A receipt naming a different session id is not treated as a logout, so the result
            // stays "pending".
            if (!receipt.ok || receipt.sessionId != context.sessionId) return "pending"
            if (!clearCookie()) return "superseded"
            "confirmed"
        } catch (e: Exception) {
            if (!isCurrent()) "superseded" else "pending"
        }
    }
}
