/*
 * Copies a picked video from a content URI into the container directory. The file gets a random
 * UUID name and an extension chosen from the MIME type and display name. Size is screened twice:
 * first by the provider's declared size, then by counting bytes during the copy.
 */
package im.app.media

import android.net.Uri
import android.provider.OpenableColumns
import im.core.jsapi.VideoChoice
import java.io.File
import java.util.UUID

/** 把外部 [uri] 的视频流拷进容器目录，返回本地文件；超限返 null，读不到抛 [MediaException]。 */
internal suspend fun importContainerVideo(files: MediaFiles, uri: Uri): File? {
    val resolver = files.context.contentResolver
    // 先按声明的大小快速拒绝；声明缺失时依赖拷贝计数兜底（import 流里统计）。
    val declared = resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L } ?: -1L
    // A declared size of -1, meaning the column is missing or null, skips this check.
    if (declared > 104_857_600L) return null
    val (_, ext) = VideoChoice.typeOf(resolver.getType(uri), files.displayName(uri))
    val file = File(files.containerDir, "${UUID.randomUUID()}.$ext")
    val input = resolver.openInputStream(uri) ?: throw MediaException("无法读取视频")
    var written = 0L
    input.use { input ->
        file.outputStream().use { output ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                written += n
                // Breaking instead of throwing lets the code below delete the partial file and
                // return null.
                if (written > 104_857_600L) break
                output.write(buf, 0, n)
            }
        }
    }
    if (written > 104_857_600L) {
        file.delete()
        return null
    }
    return file
}
