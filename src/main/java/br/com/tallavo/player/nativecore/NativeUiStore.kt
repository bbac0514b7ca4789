/*
 * Keeps one JSON UI state in a file written through AtomicFile, loading it when the store is built
 * and passing it through NativeServerPreferences.localState both on load and on save. Callers read
 * it through snapshot and replace it through save, which changes the stored value only after the
 * write completes. history does a read-modify-write on top of these two.
 */
package br.com.tallavo.player.nativecore

import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

class NativeUiStore(file: File) {
    private val disk = AtomicFile(file)
    private var value = NativeServerPreferences.localState(
        try {
            // readFully also finds the backup that a write cut short left in place of the file.
            val bytes = disk.readFully()
            // State larger than 2 MiB makes require throw. Malformed JSON also throws, so building
            // the store fails. Only a missing file gives an empty state.
            require(bytes.size <= 2 * 1024 * 1024)
            JSONObject(bytes.toString(Charsets.UTF_8))
        } catch (_: FileNotFoundException) {
            JSONObject()
        }
    )

    fun snapshot(): JSONObject = cloneJson(value)

    fun save(next: JSONObject) {
        val sanitized = NativeServerPreferences.localState(next)
        val bytes = sanitized.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= 2 * 1024 * 1024)
        disk.baseFile.parentFile?.mkdirs()
        val stream = disk.startWrite()
        try {
            stream.write(bytes)
            disk.finishWrite(stream)
            // The value is assigned only after finishWrite, so a failed write keeps the previous
            // state both on disk and in memory.
            value = cloneJson(sanitized)
        } catch (error: Exception) {
            disk.failWrite(stream)
            throw error
        }
    }

    fun history(entry: JSONObject) {
        val next = snapshot()
        // A missing "history" array counts as empty, and the policy's result replaces the whole
        // array.
        next.put("history", NativeUiPolicy.history(next.optJSONArray("history") ?: JSONArray(), entry))
        save(next)
    }
}
