package br.com.tallavo.player.nativecore

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpCookie
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cookies of one origin, kept in the app's private files so a new process resumes the session.
 * Every call reads and writes the file under one lock, so clients of the same origin share them.
 */
internal class SecureCookieStore(context: Context, private val origin: String) {
    private val disk = AtomicFile(File(context.filesDir, "native-cookies.json"))

    fun accept(headers: Map<String, List<String>>) {
        val received = headers.entries
            .filter { it.key.equals("Set-Cookie", true) }
            .flatMap { it.value }
            .flatMap { runCatching { HttpCookie.parse(it) }.getOrDefault(emptyList()) }
        if (received.isEmpty()) return
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val kept = cookies(now).toMutableList()
            received.forEach { cookie ->
                val path = cookie.path?.takeIf { it.startsWith("/") } ?: "/"
                kept.removeAll { it.optString("name") == cookie.name && it.optString("path") == path }
                // Max-Age=0 (or an Expires already past) only deletes; -1 is a session cookie.
                if (cookie.maxAge != 0L) kept += JSONObject()
                    .put("name", cookie.name)
                    .put("value", cookie.value.orEmpty())
                    .put("path", path)
                    .put("expiresAt", if (cookie.maxAge < 0) -1L else now + cookie.maxAge * 1_000L)
            }
            save(JSONArray(kept))
        }
    }

    /** The Cookie header for request path [path], longest cookie paths first; "" when none. */
    fun header(path: String): String = synchronized(lock) {
        cookies(System.currentTimeMillis())
            .filter {
                val prefix = it.optString("path")
                path == prefix || path.startsWith(prefix) &&
                    (prefix.endsWith("/") || path[prefix.length] == '/')
            }
            .sortedByDescending { it.optString("path").length }
            .joinToString("; ") { "${it.optString("name")}=${it.optString("value")}" }
    }

    fun clearSession() = synchronized(lock) { save(null) }

    /** This origin's unexpired cookies. */
    private fun cookies(now: Long): List<JSONObject> =
        (read().optJSONArray(origin)?.objects() ?: emptyList()).filter {
            val expiresAt = it.optLong("expiresAt", -1)
            expiresAt < 0 || expiresAt > now
        }

    private fun read(): JSONObject = try {
        // readFully also finds the backup that a write cut short left in place of the file.
        JSONObject(disk.readFully().toString(Charsets.UTF_8))
    } catch (_: FileNotFoundException) {
        JSONObject()
    } catch (error: Exception) {
        throw NativeStorageFailure(error)
    }

    private fun save(cookies: JSONArray?) {
        val all = read()
        if (cookies == null || cookies.length() == 0) all.remove(origin) else all.put(origin, cookies)
        val stream = try {
            disk.baseFile.parentFile?.mkdirs()
            disk.startWrite()
        } catch (error: Exception) {
            throw NativeStorageFailure(error)
        }
        try {
            stream.write(all.toString().toByteArray(Charsets.UTF_8))
            disk.finishWrite(stream)
        } catch (error: Exception) {
            disk.failWrite(stream)
            throw NativeStorageFailure(error)
        }
    }

    private companion object {
        val lock = Any()
    }
}
