package br.com.tallavo.player.nativecore

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal class NativeCoordinator {
    private data class Task(val priority: Int, val serial: Long, val block: () -> Unit) :
        Runnable, Comparable<Task> {
        override fun run() = block()
        /**
         * Equal priorities fall back to serial order, so ties run first-come first-served.
         */
        override fun compareTo(other: Task) = compareBy(Task::priority, Task::serial).compare(this, other)
    }

    @Volatile
    private var api: Tg09Api? = null

    @Volatile
    private var epoch: Long = 0L
    private var uiImageCatalog: JSONObject? = null
    private var uiImageConfig: JSONObject? = null
    private val handler = Handler(Looper.getMainLooper())
    private val serial = AtomicLong()
    private val auth = NativeAuthorization()
    private val program = NativeProgram()
    private var config = JSONObject()
    private var catalog = JSONObject()
    private val io = ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    private val uiImageCache = object : LinkedHashMap<String, ByteArray>() {}
    private var uiPublishedImages: Set<String> = emptySet()
    private val uiImagePending = mutableMapOf<String, MutableList<(Bundle) -> Unit>>()

    fun uiImage(src: String, done: (Bundle) -> Unit) {
        val api = this.api
        val run = epoch
        if (!auth.bound || api == null || src.isBlank()) {
            done(Bundle.EMPTY)
            return
        }

        // Rebuild the set of published image sources only when the catalog or config changed.
        if (uiImageCatalog !== catalog || uiImageConfig !== config) {
            val published = LinkedHashSet<String>()
            catalog.optJSONArray("playlists")?.objects().orEmpty().forEach {
                published.add(it.optString("coverSrc"))
            }
            catalog.optJSONObject("virtualFavorites")?.optString("coverSrc")?.let { published.add(it) }
            for (media in program.allMedia()) {
                for (key in listOf("coverSrc", "coverUrl")) {
                    published.add(media.optString(key))
                }
            }
            config.optJSONObject("branding")?.let { branding ->
                for (key in listOf("headerLogoUrl", "loginLogoUrl")) {
                    published.add(branding.optString(key))
                }
            }
            uiPublishedImages = published
            uiImageCatalog = catalog
            uiImageConfig = config
        }
        if (!NativeUiPolicy.imageAllowed(src, api.origin, uiPublishedImages)) {
            done(Bundle.EMPTY)
            return
        }
        val catalog = this.catalog
        val appConfig = this.config
        val sessionId = auth.context.optString("sessionId")
        // Origin and session id are in the key, so cached bytes never cross to another origin or
        // session.
        val cacheKey = "${api.origin}|$sessionId|$src"
        synchronized(uiImageCache) {
            uiImageCache[cacheKey]?.let {
                done(Bundle().apply {
                    putString("src", src)
                    putByteArray("image", it)
                    putString("mime", "image/jpeg")
                })
                return
            }
        }
        // A request for a key already loading joins its waiter list, so only one fetch runs per
        // key. The map has no lock, so uiImage must run on the main looper like the posted
        // completion.
        val waiters = uiImagePending[cacheKey]
        if (waiters != null) {
            waiters.add(done)
            return
        }
        // Registered before execute, so both the completion and the rejection path find and clear
        // this entry.
        uiImagePending[cacheKey] = mutableListOf(done)
        try {
            io.execute {
                var decoded: ByteArray? = null
                try {
                    // Read only the bounds first, so that huge images are refused before a full decode.
                    val raw = api.image(src)
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
                    // Undecodable data leaves outWidth and outHeight at non-positive values, so
                    // the range check refuses it, along with sides over 12000 or more than 64
                    // million pixels.
                    require(bounds.outWidth in 1..12000 && bounds.outHeight in 1..12000)
                    require(bounds.outWidth.toLong() * bounds.outHeight <= 64_000_000L)
                    // Power-of-two sample until both sides fit within 640; for example, 3000x2000
                    // needs sample 8, giving 375x250.
                    var sample = 1
                    while (bounds.outWidth / sample > 640 || bounds.outHeight / sample > 640) {
                        sample *= 2
                    }
                    val downsampled = BitmapFactory.Options().apply { inSampleSize = sample }
                    val source = requireNotNull(BitmapFactory.decodeByteArray(raw, 0, raw.size, downsampled)) { "image" }
                    // The tried qualities are 90, 75, 60, 45 and 30; if 30 still exceeds 400 KiB,
                    // the require below fails and every waiter receives an empty bundle.
                    var quality = 90
                    try {
                        // Lower the JPEG quality step by step until the result fits the byte cap.
                        do {
                            val out = ByteArrayOutputStream()
                            source.compress(Bitmap.CompressFormat.JPEG, quality, out)
                            decoded = out.toByteArray()
                            quality -= 15
                        } while (decoded!!.size > 400 * 1024 && quality >= 30)
                        require(decoded!!.size <= 400 * 1024)
                    } finally {
                        source.recycle()
                    }
                } catch (e: Exception) {
                    // A failed load is answered below with an empty bundle.
                }
                // The result is delivered on the main looper, and it is discarded unless epoch,
                // api, catalog and config are the same ones captured at the start and the session
                // is still bound.
                handler.post {
                    val callbacks = uiImagePending.remove(cacheKey).orEmpty()
                    val bytes = decoded
                    if (epoch != run ||
                        this.api !== api ||
                        !auth.bound ||
                        this.catalog !== catalog ||
                        config !== appConfig ||
                        bytes == null
                    ) {
                        callbacks.forEach { it(Bundle.EMPTY) }
                        return@post
                    }
                    synchronized(uiImageCache) {
                        uiImageCache.put(cacheKey, bytes)
                    }
                    callbacks.forEach {
                        it(
                            Bundle().apply {
                                putString("src", src)
                                putByteArray("image", bytes)
                                putString("mime", "image/jpeg")
                            }
                        )
                    }
                }
            }
        } catch (e: RejectedExecutionException) {
            // Clearing the entry lets a later call retry instead of joining a list that would
            // never be answered.
            uiImagePending.remove(cacheKey).orEmpty().forEach { it(Bundle.EMPTY) }
        }
    }

    private data class Slot(
        val item: ProgramItem,
        val file: File,
        val token: String = UUID.randomUUID().toString(),
        var startedAt: String = "",
        var finished: Boolean = false
    )
}
