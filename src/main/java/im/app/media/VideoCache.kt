/*
 * Lazily creates one shared video cache and one image disk cache per process, each kept under the
 * app cache directory with a fixed limit of 512L * 1024 * 1024 = 536,870,912 bytes. Both getters
 * use double-checked locking on the object's monitor with volatile fields, so that concurrent
 * first calls build only one instance of each. bytes reports usage without forcing the video cache
 * into existence. clear goes through cache(), so it creates the cache if needed before removing
 * every key.
 */
package im.app.media

import android.content.Context
import android.graphics.Bitmap
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import coil3.disk.DiskCache
import im.core.model.ImLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlin.io.FileWalkDirection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath

/**
 * Process-wide disk caches for media: the video [SimpleCache] (with its
 * database provider) and the Coil image disk cache.
 */
internal object VideoCache {
    @Volatile private var cache: SimpleCache? = null
    @Volatile private var imageCache: DiskCache? = null

    fun cache(context: Context): SimpleCache {
        // Fast path with no lock: the field is volatile, so an instance published by another
        // thread is seen here.
        cache?.let { return it }
        return synchronized(this) {
            // Checked again inside the lock, because another thread may have built the cache
            // between the unlocked read and taking the monitor.
            cache ?: run {
                val videoCacheDir = File(context.cacheDir, "video_cache")
                val c = SimpleCache(
                    videoCacheDir,
                    LeastRecentlyUsedCacheEvictor(512L * 1024 * 1024),
                    StandaloneDatabaseProvider(context.applicationContext),
                )
                // Stored before returning, so later fast-path calls return this instance.
                cache = c
                c
            }
        }
    }

    /** Coil ImageLoader disk cache. */
    fun get(context: Context): DiskCache {
        imageCache?.let { return it }
        return synchronized(this) {
            imageCache ?: DiskCache.Builder()
                .directory(context.applicationContext.cacheDir.resolve("image_cache_full").toOkioPath())
                // 固定字节上限，不按分区比例计算。
                .maxSizePercent(0.0)
                .maxSizeBytes(512L * 1024 * 1024)
                .build()
                .also { imageCache = it }
        }
    }

    /** 实际占用字节：SimpleCache 已创建时取其 cacheSpace，否则遍历 video_cache 目录累加文件大小。 */
    suspend fun bytes(context: Context): Long {
        return withContext(Dispatchers.IO) {
            // If the directory does not exist, nothing is a file, so the sum is 0.
            cache?.cacheSpace
                ?: (File(context.cacheDir, "video_cache")
                    .walk(FileWalkDirection.TOP_DOWN)
                    .filter(File::isFile)
                    .sumOf(File::length))
        }
    }

    /** 清空视频缓存中的全部资源；失败只记日志，并以 Result 返回。 */
    suspend fun clear(context: Context): Result<Unit> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val c = cache(context)
                // toList fixes the set of keys before any removal starts. An empty cache removes
                // nothing and still succeeds.
                c.keys.toList().forEach { c.removeResource(it) }
            }.onFailure { ImLog.sink.log('W', "VideoCache", "clear failed", it) }
        }
    }

    /** The folder name of a download key: the first 8 bytes of its SHA-1, in hex. */
    fun keyOf(key: String): String =
        MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    /** [name] as a safe file name: no path separators or control characters, at most 120 chars. */
    fun sanitize(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim().trimStart('.').take(120).ifEmpty { "file" }

    /** [bitmap] scaled so its long edge is at most [maxEdge]; the same bitmap when it already fits. */
    fun scaleDown(bitmap: Bitmap, maxEdge: Int): Bitmap {
        val edge = maxOf(bitmap.width, bitmap.height)
        if (edge <= maxEdge) return bitmap
        val r = maxEdge.toFloat() / edge
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * r).toInt().coerceAtLeast(1), (bitmap.height * r).toInt().coerceAtLeast(1), true)
    }

    /** JPEG 落盘（quality 0..100） */
    fun writeJpeg(bitmap: Bitmap, file: File, quality: Int = 80) {
        // use closes the stream both on success and when the failed compress throws.
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) throw IOException("compress failed")
        }
    }
}
