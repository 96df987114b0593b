/*
 * Exports a video that is already fully held in the media3 playback cache into the keep directory.
 * It writes to a ".part" file first and renames it only when its length equals the cached content
 * length. The work runs under withDownloadLock for the target path. After a successful export the
 * cache resource is removed, so the bytes are not stored twice.
 */
package im.app.media

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.PlaceholderDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadata
import im.core.model.ImLog
import java.io.File
import java.io.FileOutputStream

/** 点保留时用：已有本地副本则 no-op；否则仅当播放缓存已完整时导出到保留区，不发起网络下载。 */
internal suspend fun keepCachedVideo(files: MediaFiles, url: String, name: String) {
    // An empty URL, or one whose localCopy is non-null, returns before any directory is created.
    if (url.isEmpty() || files.localCopy(url) != null) return
    val dir = File(files.keepDir, VideoCache.keyOf(url)).also { it.mkdirs() }
    val fileName = VideoCache.sanitize(name.ifBlank { url.substringAfterLast('/', url) })
    val target = File(dir, fileName)
    files.withDownloadLock(target.path) {
        // Rechecked inside the lock, so a concurrent call that already produced the file turns
        // this one into a no-op.
        if (target.isFile && target.length() > 0) return@withDownloadLock
        val cache = VideoCache.cache(files.context)
        // getContentLength gives -1 when no length was recorded, which the total > 0 test treats
        // as not cached.
        val total = ContentMetadata.getContentLength(cache.getContentMetadata(url))
        // 分段没收敛到 total 就不导（会是空洞），也绝不现拉。
        val fullyCached = total > 0 && cache.isCached(url, 0L, total)
        if (fullyCached) {
            val part = File(target.parentFile, target.name + ".part")
            // 上游是占位源：只从缓存读。
            val source = CacheDataSource(
                cache,
                PlaceholderDataSource.INSTANCE,
                FileDataSource(),
                CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE),
                0,
                null,
            )
            try {
                // The URL is used as the cache key, matching the key used for the metadata and
                // isCached lookups above.
                source.open(DataSpec.Builder().setUri(Uri.parse(url)).setKey(url).build())
                FileOutputStream(part).use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = source.read(buf, 0, buf.size)
                        if (n == -1) break
                        output.write(buf, 0, n)
                    }
                }
                source.close()
                // A length mismatch, such as 5 MB read against a 6 MB total, or a failed rename
                // deletes the ".part" file. Control then falls through to the directory removal
                // below.
                if (part.length() == total && part.renameTo(target)) {
                    // 导出真实文件后释放整块 disk cache，分段账本一并清（removeResource 删素材+账本）。
                    runCatching { cache.removeResource(url) }
                    return@withDownloadLock
                }
                part.delete()
            } catch (e: Exception) {
                ImLog.sink.log('W', "VideoCache", "export failed", e)
                runCatching { source.close() }
                part.delete()
            }
        }
        // Reached only when nothing was exported. File.delete removes a directory only if it is
        // empty, so any file already inside keeps it.
        dir.delete()
    }
}
