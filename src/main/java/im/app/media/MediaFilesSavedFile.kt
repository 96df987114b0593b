/*
 * Resolves a location to a local file for preview. Plain paths must already be regular files.
 * Content URIs are copied once into a per-URI folder under downloadDir and reused while the copy's
 * size still matches.
 */
package im.app.media

import android.net.Uri
import im.core.model.ImLog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/** 供预览：把 content:// 复制成 downloadDir 下的私有文件；本地路径则直接返回已存在的文件。 */
internal fun MediaFiles.savedFile(
    loc: String,
    name: String,
): File? {
    // Any location that is not a content URI is treated as a filesystem path, so a missing path or
    // a directory yields null.
    if (!loc.startsWith("content://")) {
        return File(loc).takeIf(File::isFile)
    }
    return try {
        val uri = Uri.parse(loc)
        // The folder key is the first 8 SHA-1 bytes of the URI string, written as 16 hex
        // characters, so repeated calls for one URI land in the same folder.
        val key = MessageDigest
            .getInstance("SHA-1")
            .digest(loc.toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it) }
        val dir = File(downloadDir, "saved/$key")
        dir.mkdirs()
        val target = File(dir, VideoCache.sanitize(name))
        // A negative statSize fails the size check below, so reuse is skipped and a fresh copy is
        // made.
        val size = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: return null
        // 已有同样大小的副本就直接复用
        if (size >= 0 && target.isFile && target.length() == size) return target
        // Copying into a .tmp sibling and then renaming keeps a partial copy from ever sitting
        // under the target name.
        val tmp = File(dir, "${target.name}.tmp")
        context.contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        target.delete()
        if (!tmp.renameTo(target)) {
            tmp.delete()
            return null
        }
        target
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        ImLog.sink.log('W', "MediaFiles", "copy saved file for preview failed", cause)
        null
    }
}
