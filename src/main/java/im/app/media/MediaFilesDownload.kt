/*
 * Finds the local file for a media key and downloads it only when no non-empty copy already
 * exists. If a kept item was earlier fetched into the non-keep download area, it is moved across
 * instead of fetched again. The fetch itself runs inside withDownloadLock, which is passed the
 * target path.
 */
package im.app.media

import java.io.File

/** 下载图片/文件：按 `key` 分目录、已有则直接返回；keep 落到 keep 区。 */
internal suspend fun downloadMedia(
    files: MediaFiles,
    key: String,
    keep: Boolean,
    name: String,
    url: String,
    sign: Boolean,
    onProgress: (received: Long, total: Long) -> Unit,
): File {
    val dir = File(
        when {
            !keep -> files.downloadDir
            // "preview:" 开头的键落到 previews 目录，不进保留区。
            key.startsWith("preview:") -> File(files.context.filesDir, "previews").also { it.mkdirs() }
            else -> files.keepDir
        },
        VideoCache.keyOf(key),
    ).also { it.mkdirs() }
    // A blank name falls back to the URL's last path segment. If the URL has no slash, the whole
    // URL is used, then sanitized.
    val fileName = VideoCache.sanitize(name.ifBlank { url.substringAfterLast('/', url) })
    val target = File(dir, fileName)
    if (target.isFile && target.length() > 0) return target
    if (keep) {
        val leftover = File(File(files.downloadDir, VideoCache.keyOf(key)), target.name)
        if (leftover.isFile && leftover.length() > 0 && leftover.renameTo(target)) return target
    }
    return files.withDownloadLock(target.path) {
        files.download(target, dir, sign, url, onProgress)
    }
}
