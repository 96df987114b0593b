/*
 * Rules of the in-app file preview: which extensions and MIME types each viewer takes, which
 * office formats go to the server-side conversion, the names and stored form of converted results,
 * conversion error wording, compact sizes for the download line, and strict text decoding.
 */
package im.core.presentation

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale

object FilePreviews {
    /**
     * Extension sets hold lowercase names without the dot.
     */
    val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
    val VIDEO = setOf("mp4", "mov", "m4v", "3gp", "webm", "mkv")
    val AUDIO = setOf("mp3", "m4a", "aac", "wav", "amr", "ogg", "flac")
    val TEXT = setOf("txt", "log", "md", "csv", "json", "xml")

    /** 交给服务端转换后预览的办公文档。 */
    val CONVERT = setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "odt", "ods", "odp")

    val IMAGE_MIMES = setOf("image/jpeg", "image/png", "image/gif", "image/webp", "image/bmp", "image/heic", "image/heif")

    /**
     * The mime types convertName accepts directly; a normalized mime type is checked here before
     * any extension.
     */
    val CONVERT_MIMES = setOf(
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/rtf",
    )

    /**
     * Extensions convertName can map to a mime type. odt, ods and odp have no entry, so they keep
     * the file's normalized mime type.
     */
    private val CONVERT_BY_EXT = mapOf(
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "rtf" to "application/rtf",
    )

    /** 小写，去掉 `;` 之后的参数。 */
    fun normMime(mime: String): String = mime.substringBefore(';').trim().lowercase(Locale.ROOT)

    /** 请求转换时带的类型：文件自带的类型可用就用它，否则按扩展名定。 */
    fun convertName(name: String, mime: String): String {
        // Example: mime "text/plain" with name "a.DOCX" gives the wordprocessingml type. With
        // neither a known mime type nor a known extension, the normalized mime type is returned,
        // possibly empty.
        val m = normMime(mime)
        if (m in CONVERT_MIMES) return m
        return CONVERT_BY_EXT[name.substringAfterLast('.', "").lowercase(Locale.ROOT)] ?: m
    }

    /** 转换结果在缓存里的文件名：原名换成 .html 或 .pdf。 */
    fun resultName(name: String, html: Boolean): String =
        name.substringBeforeLast('.').ifEmpty { "preview" } + if (html) ".html" else ".pdf"

    /** 记下转换结果的形式：`html|key` 或 `pdf|key`。 */
    fun encodeLocal(key: String, html: Boolean): String = (if (html) "html|" else "pdf|") + key

    /**
     * The boolean is true for 17001, 17002 and unknown codes, and false for the other listed
     * codes.
     */
    fun convertError(code: Int): ConvertError = when (code) {
        17002 -> ConvertError("转换超时，请稍后再试", true)
        17001 -> ConvertError("这个文件不支持在线预览", true)
        17003 -> ConvertError("文件已失效或无权查看", false)
        6003 -> ConvertError("文件已过期或已被清理", false)
        1004 -> ConvertError("操作太频繁，请稍后再试", false)
        else -> ConvertError("无法预览这个文件", true)
    }

    /** 下载进度里的紧凑大小：`350K`、`1.2M`。 */
    fun compactSize(bytes: Long): String = when {
        // G and M keep one rounded decimal, while K uses integer division, so 1536 bytes gives
        // "1K" where CardUi.format gives "2 KB".
        bytes >= 1L shl 30 -> String.format(Locale.ROOT, "%.1fG", bytes / 1073741824.0)
        bytes >= 1L shl 20 -> String.format(Locale.ROOT, "%.1fM", bytes / 1048576.0)
        bytes >= 1L shl 10 -> "${bytes / 1024}K"
        else -> "${maxOf(0L, bytes)}B"
    }

    /** 严格解码：有不合法的字节就返回 null。 */
    fun strict(charset: Charset, bytes: ByteArray): String? = try {
        // With REPORT the decoder throws instead of inserting replacement characters, so a single
        // invalid byte, such as 0xFF in UTF-8, makes the whole result null.
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        // Only coding errors are caught; any other exception from decoding is not.
        null
    }
}
