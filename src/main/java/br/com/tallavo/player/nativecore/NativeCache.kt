package br.com.tallavo.player.nativecore

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Media files of one session in private storage, in a folder named by the hashed key; each file is
 * named by its media identity. Nothing is answered or prepared unless permitsLocal() holds.
 */
class NativeCache(
    context: Context,
    private val client: Tg09Api,
    key: String,
    private val permitsLocal: () -> Boolean,
) {
    private val folder = File(File(context.filesDir, "native-media"), sha256(key.toByteArray()))
    // Temporary files of downloads in flight, which prune() leaves alone. Guarded by this.
    private val partial = mutableSetOf<String>()
    @Volatile private var reserve: List<ProgramItem> = emptyList()
    @Volatile private var cleared = false

    fun cached(item: ProgramItem): File? {
        if (!permitsLocal()) return null
        return runCatching { File(folder, NativeMediaPolicy.identity(item, client.origin)) }.getOrNull()?.takeIf { it.isFile }
    }

    /**
     * Downloads into a temporary file and moves it into place once its bytes match the sha256 and
     * size named by the item and by its link. Cancellation throws CancellationException, a write
     * failure NativeStorageFailure and a mismatch IllegalStateException.
     */
    fun prepare(item: ProgramItem, cancelled: () -> Boolean = { false }): File {
        if (!permitsLocal()) throw CancellationException("Local use not permitted")
        val identity = NativeMediaPolicy.identity(item, client.origin)
        val target = File(folder, identity)
        if (target.isFile) return target
        val temp = synchronized(this) {
            if (cleared) throw CancellationException()
            try {
                if (!folder.isDirectory && !folder.mkdirs()) throw NativeStorageFailure()
                File.createTempFile("$identity.", ".part", folder).also { partial += it.name }
            } catch (error: IOException) {
                throw NativeStorageFailure(error)
            }
        }
        try {
            client.media(item, cancelled) { connection, link ->
                val digest = MessageDigest.getInstance("SHA-256")
                var size = 0L
                val output = try { FileOutputStream(temp) } catch (error: IOException) { throw NativeStorageFailure(error) }
                output.use { out ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (cancelled()) throw CancellationException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            size += read
                            try { out.write(buffer, 0, read) } catch (error: IOException) { throw NativeStorageFailure(error) }
                        }
                    }
                }
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                val hashes = listOf(item.raw.optString("assetSha256").ifBlank { item.raw.optString("sha256") }, link?.sha256.orEmpty())
                val sizes = listOf(
                    if (item.raw.has("assetSize")) item.raw.optLong("assetSize", 0) else item.raw.optLong("fileSize"),
                    link?.fileSize ?: 0L,
                )
                check(hashes.all { it.isBlank() || it.equals(hash, true) } && sizes.all { it <= 0 || it == size }) { "Media integrity mismatch" }
            }
            synchronized(this) {
                // A cache cleared during the download keeps nothing.
                if (cleared) throw CancellationException()
                if (!temp.renameTo(target)) throw NativeStorageFailure()
            }
            return target
        } finally {
            synchronized(this) { partial -= temp.name }
            temp.delete()
        }
    }

    fun setReserve(items: List<ProgramItem>) {
        reserve = items
    }

    /**
     * Deletes cached files that belong neither to the protected items nor to the reserve.
     */
    fun prune(protectedItems: List<ProgramItem>) {
        val keep = (protectedItems + reserve).mapNotNull { runCatching { NativeMediaPolicy.identity(it, client.origin) }.getOrNull() }.toSet()
        synchronized(this) {
            folder.listFiles()?.forEach { if (it.name !in keep && it.name !in partial) it.delete() }
        }
    }

    fun clear() {
        synchronized(this) {
            cleared = true
            folder.deleteRecursively()
        }
    }
}
