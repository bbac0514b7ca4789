package br.com.tallavo.player.nativecore

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import org.json.JSONException
import org.json.JSONObject

object NativeJsonResponse {
    /** Bound on both the received and the unwrapped body. */
    private const val MAX_BYTES = 8 * 1024 * 1024

    /**
     * Reads a JSON body; gzip is unwrapped here because the request asks for it. The body is
     * checked before the status, so a faulty body keeps its own code whatever the status. An
     * empty body (or none) reads as {}; outside 2xx the body's code becomes a ProtocolFailure.
     */
    fun read(
        input: InputStream?,
        status: Int,
        path: String,
        contentType: String?,
        contentEncoding: String?,
        declaredLength: Long,
    ): JSONObject {
        var received = 0L
        fun diagnostic() = httpDiagnostic(contentType, contentEncoding, received, declaredLength)
        fun failure(code: String) = ProtocolFailure(status, code, path, diagnostic())
        val encoding = contentEncoding.orEmpty().trim().lowercase()
        if (encoding !in setOf("", "identity", "gzip")) throw failure("INVALID_JSON_ENCODING")
        if (declaredLength > MAX_BYTES) throw failure("JSON_RESPONSE_TOO_LARGE")
        val raw = input?.use { bounded(it) ?: throw failure("JSON_RESPONSE_TOO_LARGE") } ?: ByteArray(0)
        received = raw.size.toLong()
        val body = if (raw.isEmpty()) JSONObject() else {
            val type = contentType.orEmpty().substringBefore(';').trim().lowercase()
            if (type != "application/json" && !type.endsWith("+json")) throw failure("INVALID_JSON_CONTENT_TYPE")
            val bytes = if (encoding != "gzip") raw else try {
                bounded(GZIPInputStream(ByteArrayInputStream(raw))) ?: throw failure("JSON_RESPONSE_TOO_LARGE")
            } catch (_: IOException) {
                throw failure("INVALID_JSON")
            }
            try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } catch (_: JSONException) {
                throw failure("INVALID_JSON")
            }
        }
        if (status !in 200..299) {
            throw ProtocolFailure.fromHttp(status, path, body, diagnostic())
        }
        return body
    }

    /** The whole stream, or null once it passes MAX_BYTES. */
    private fun bounded(input: InputStream): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16_384)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            if (output.size() + read > MAX_BYTES) return null
            output.write(buffer, 0, read)
        }
    }

    fun httpDiagnostic(
        contentType: String?,
        contentEncoding: String?,
        observedBytes: Long,
        declaredBytes: Long,
    ): JSONObject = JSONObject()
        .put("contentType", safeContentType(contentType))
        .put("contentEncoding", safeContentEncoding(contentEncoding))
        .put("receivedBytes", observedBytes.coerceAtLeast(0))
        .put("declaredBytes", declaredBytes.coerceAtLeast(-1))

    /** The media type alone, lower case; anything else, or over 100 characters, reads as "". */
    fun safeContentType(value: String?): String = value.orEmpty().substringBefore(';').trim().lowercase()
        .takeIf { it.length <= 100 && it.matches(Regex("[a-z0-9!#$&^_.+\\-]+/[a-z0-9!#$&^_.+\\-]+")) }
        .orEmpty()

    /** A single lower-case token of at most 32 characters, else "". */
    fun safeContentEncoding(value: String?): String = value.orEmpty().trim().lowercase()
        .takeIf { it.length <= 32 && it.matches(Regex("[a-z0-9_\\-]+")) }
        .orEmpty()
}
