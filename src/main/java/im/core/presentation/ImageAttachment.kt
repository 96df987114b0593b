/*
 * Decides whether an attachment renders as an image from its type, MIME string and file name.
 */
package im.core.presentation

/**
 * 哪些附件按**图片**渲染：`type="image"` 一律算；`type="file"` 有 mime 看是否 `image/` 开头，
 * 没有 mime 看扩展名。
 */
object ImageAttachment {

    /** `type="image"` 的一律按图片；`type="file"` 按 mime 或 [extensions] 判定。 */
    fun renders(type: String, mime: String, name: String): Boolean = when (type) {
        "image" -> true
        "file" -> when {
            mime.isNotEmpty() -> mime.startsWith("image/")
            else -> name.substringAfterLast('.', "").lowercase() in extensions
        }
        else -> false
    }

    val extensions = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif",
    )
}
