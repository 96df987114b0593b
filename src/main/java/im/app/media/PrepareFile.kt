/*
 * Copies any content URI into its own random subdirectory of mediaDir and returns the copied
 * length, path, display name and MIME type. Before copying, it checks the provider's size and an
 * extension block list. The 100 MB limit is enforced twice: once from the SIZE column and again
 * while streaming, so a missing or wrong SIZE cannot fill storage. Any failure deletes the
 * subdirectory before rethrowing.
 */
package im.app.media

import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.UUID

/** 准备文件附件：流式复制进 mediaDir 下的独立子目录（上限 100 MB），拦截可执行文件和安装包 */
internal suspend fun MediaFiles.prepareFile(uri: Uri): PreparedFile {
    val resolver = context.contentResolver
    var name = "文件"
    var size = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0) ?: "文件"
                // A null SIZE leaves size at -1, which passes the pre-check and leaves the limit
                // to the streaming loop.
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
    // 100 MB
    if (size > 104_857_600L) throw MediaException("文件超过 100 MB，不能发送")
    val ext = name.substringAfterLast('.', "").lowercase()
    if (ext in MediaFiles.BLOCKED_EXT) throw MediaException("不支持发送可执行文件和安装包")
    // The type comes from the provider first, then from an extension lookup, and otherwise falls
    // back to a generic binary type.
    val mime = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        ?: "application/octet-stream"
    // 每个文件各占一个唯一子目录，同名文件不会互相覆盖
    val dir = File(mediaDir, UUID.randomUUID().toString()).apply { mkdirs() }
    // SIZE 可能缺失（size=-1），上限同时在复制时按实际长度检查
    val dest = File(dir, VideoCache.sanitize(name))
    return try {
        resolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { out ->
                // capped copy：超 100 MB 立即中止（坏/缺 SIZE 也不写满缓存）
                val buf = ByteArray(1 shl 16)
                var total = 0L
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    total += read
                    if (total > 104_857_600L) throw MediaException("文件超过 100 MB，不能发送")
                    out.write(buf, 0, read)
                }
            }
        } ?: throw MediaException("无法读取文件")
        PreparedFile(dest.path, name, dest.length(), mime)
    } catch (t: Throwable) {
        // Catching Throwable also covers the cap exception thrown mid-copy, so no partial file or
        // empty directory is left behind.
        dir.deleteRecursively()
        throw t
    }
}
