/*
 * Checks the disk for an already-downloaded preview file keyed by the address and never fetches
 * anything. A copy found in keepDir is moved into the previews directory, so later lookups hit the
 * first path.
 */
package im.app.ui.media

import im.app.media.MediaFiles
import im.app.media.VideoCache
import im.core.presentation.FilePreviews

import java.io.File

/**
 * 当前是否已有可复用的本地文件（只查磁盘，不下载）。
 * 先查预览缓存 → 不在则查本地保留缓存，找到后移入预览缓存。
 */
internal fun localPreviewFile(
    media: MediaFiles,
    address: String,
    name: String,
    html: Boolean,
): File? {
    val cacheKey = "preview:" + address
    val r = FilePreviews.resultName(name, html)
    val keepDir = media.keepDir
    val dir = if (cacheKey.startsWith("preview:")) {
        File(media.context.filesDir, "previews").also { it.mkdirs() }
    } else {
        keepDir
    }
    val found = File(File(dir, VideoCache.keyOf(cacheKey)), VideoCache.sanitize(r))
    // Missing or zero-length files count as absent.
    if (!found.isFile || found.length() <= 0L) {
        // 旧位置：本地保留缓存
        val kept = File(File(keepDir, VideoCache.keyOf(cacheKey)), VideoCache.sanitize(r))
        if (kept == found || !kept.isFile || kept.length() <= 0L) {
            return null
        }
        found.parentFile?.mkdirs()
        if (!kept.renameTo(found)) {
            // If the move fails, the kept copy is returned where it is, so the caller still gets a
            // usable file.
            return kept
        }
        kept.parentFile?.delete()
    }
    return found
}
