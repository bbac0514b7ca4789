/*
 * Describes a failed HTTP request with its status, a restricted error code, the request path and
 * selected response metadata. The constructor keeps only four diagnostic fields and passes the
 * header values through NativeJsonResponse sanitizers. sanitizedDiagnostic then joins these with
 * the status, the code and a filtered path into a new JSON object. fromHttp derives the code from
 * the response body and checks two exact login messages first.
 */
package br.com.tallavo.player.nativecore

import org.json.JSONObject

class ProtocolFailure(
    val status: Int,
    code: String = "HTTP_ERROR",
    val requestPath: String = "",
    httpDiagnostic: JSONObject? = null
) : Exception("TG09 request failed ($status)") {
    /**
     * Any code that is not 1 to 64 uppercase letters, digits or underscores, such as "bad-code" or
     * "", becomes "HTTP_ERROR".
     */
    val code = code.takeIf { it.matches(Regex("[A-Z0-9_]{1,64}")) } ?: "HTTP_ERROR"
    private val metadata = JSONObject().apply {
        httpDiagnostic?.let {
            if (it.has("contentType")) put("contentType", NativeJsonResponse.safeContentType(it.optString("contentType")))
            if (it.has("contentEncoding")) {
                put("contentEncoding", NativeJsonResponse.safeContentEncoding(it.optString("contentEncoding")))
            }
            // Negative counts are clamped: receivedBytes to 0 and declaredBytes to -1, so -5
            // becomes 0 or -1 respectively.
            if (it.has("receivedBytes")) {
                put("receivedBytes", it.optLong("receivedBytes", 0).coerceAtLeast(0))
            }
            if (it.has("declaredBytes")) {
                put("declaredBytes", it.optLong("declaredBytes", -1).coerceAtLeast(-1))
            }
        }
    }

    fun sanitizedDiagnostic(): JSONObject {
        val diagnostic = JSONObject().put("status", status).put("code", code)
        // The query and fragment are cut off. A path over 180 characters, or one that is not /api/
        // followed by letters, digits, "/", "_", "-" or ".", becomes empty. For example,
        // "/api/play?t=x" yields "/api/play".
        val safePath = requestPath
            .substringBefore('?')
            .substringBefore('#')
            .takeIf {
                it.length <= 180 && it.matches(Regex("/api/[A-Za-z0-9/_\\-.]*"))
            }.orEmpty()
        diagnostic.put("requestPath", safePath)
        for (field in listOf(
            "contentType",
            "contentEncoding",
            "receivedBytes",
            "declaredBytes"
        )) {
            if (metadata.has(field)) {
                diagnostic.put(field, metadata.get(field))
            }
        }
        return diagnostic
    }

    companion object {
        fun fromHttp(
            status: Int,
            path: String,
            body: JSONObject,
            httpDiagnostic: JSONObject? = null
        ): ProtocolFailure {
            // Only a 403 from /api/login with one of the two exact messages maps to a fixed code.
            // Any other response uses the body's code, which the constructor's pattern check still
            // applies to.
            val code = when {
                path == "/api/login" && status == 403 &&
                    body.optString("error") ==
                    "Esta rádio está desativada. Entre em contato com o Suporte TG09." ->
                    "RADIO_DISABLED"
                path == "/api/login" && status == 403 &&
                    body.optString("error") ==
                    "O período de teste desta rádio terminou. Entre em contato com a TG09 para reativar o acesso." ->
                    "TRIAL_EXPIRED"
                else -> body.optString("code", "HTTP_ERROR")
            }
            return ProtocolFailure(status, code, path, httpDiagnostic)
        }
    }
}
