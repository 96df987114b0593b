/*
 * Makes pure decisions for web downloads and uploads: it pulls a file name from a
 * Content-Disposition header, plans which sources a file chooser offers, and cleans file names.
 * planFileChooser turns extensions into mimes through EXTENSIONS and widens the mime filter
 * through ALIASES. The other functions stand alone.
 */
package im.core.jsapi

import java.net.URLDecoder

/** 网页文件下载 / 选择上传相关的纯逻辑决策。 */
object WebCapabilities {
    // ---------- 下载 ----------

    /** 下载文件的呈现方式:外链 / 内联 / 不支持。 */
    enum class DownloadKind { LINK, INLINE, UNSUPPORTED }

    /** 从 Content-Disposition 解析建议文件名:优先 filename*=charset'lang'encoded(RFC 5987),其次 filename="quoted"/token。解析不到回 null。 */
    fun fileNameFromDisposition(disposition: String?): String? {
        if (disposition.isNullOrBlank()) return null
        // RFC 5987:filename*=charset'lang'percent-encoded。'+' 保留为字面量,避免 decoder 当空格。
        Regex("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
            .find(disposition)?.let { m ->
                val raw = m.groupValues[2].trim().replace("+", "%2B")
                // An empty charset part falls back to UTF-8, e.g. "filename*=''a%20b.pdf" decodes
                // to "a b.pdf".
                val charset = m.groupValues[1].ifBlank { "UTF-8" }
                // An unknown charset name or a bad percent escape throws, which gives null here
                // and falls through to the plain filename forms.
                val decoded = runCatching {
                    URLDecoder.decode(raw, charset)
                }.getOrNull()
                if (!decoded.isNullOrBlank()) return decoded
            }
        // filename="..." 双引号形式。
        Regex("filename\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
            .find(disposition)?.let { m -> return m.groupValues[1].ifBlank { null } }
        // filename=token(无引号),原样返回,不做解码。
        Regex("filename\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE)
            .find(disposition)?.let { m ->
                val name = m.groupValues[1].trim()
                // The token form keeps everything up to the next ';', including any quotes or
                // percent escapes.
                if (name.isNotBlank()) return name
            }
        return null
    }

    // ---------- 上传 ----------

    /**
     * 文件选择决策:可用来源(相机 / 相册 / 文档)、是否多选,以及文档过滤用的 mime 列表。
     */
    data class FilePlan(
        val camera: Boolean,
        val album: Boolean,
        val documents: Boolean,
        val multiple: Boolean,
        // 文件选择器过滤用 mime(规范化后)。
        val mimeTypes: List<String>,
    ) {
        // 是否只给一种来源(可直接启动,无需中间菜单)。
        val direct: Boolean get() = listOf(camera, album, documents).count { it } == 1
    }

    fun planFileChooser(types: List<String>, cameraPreferred: Boolean, multiple: Boolean): FilePlan {
        // 按逗号拆分;扩展名规范化为 mime,未知扩展名视为任意类型。
        val norm = types.flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map {
                when {
                    it.contains('/') -> it
                    else -> EXTENSIONS[it.removePrefix(".")] ?: "*/*"
                }
            }
        // An empty accept list also counts as any type.
        val anyMime = norm.isEmpty() || norm.contains("*/*")
        val imageAllowed = anyMime || norm.any { it.startsWith("image/") }
        // For example, ".png,image/jpeg" normalizes to two image/ mimes, so imageOnly is true.
        val imageOnly = !anyMime && norm.isNotEmpty() && norm.all { it.startsWith("image/") }
        // 文件选择器的 mime 过滤:任意类型传 */*,否则展开 mime 并并入别名。
        val pickerMime = if (anyMime) listOf("*/*") else norm.flatMap { listOf(it) + (ALIASES[it].orEmpty()) }.distinct()
        // 偏好相机且允许图片:只给相机,单图。
        if (cameraPreferred && imageAllowed) {
            // This branch wins over the image-only case and ignores both the caller's multiple
            // flag and pickerMime.
            return FilePlan(camera = true, album = false, documents = false, multiple = false, mimeTypes = listOf("image/*"))
        }
        if (imageOnly) {
            // 纯图像:相机 / 相册。
            return FilePlan(camera = true, album = true, documents = false, multiple = multiple, mimeTypes = pickerMime)
        }
        if (imageAllowed) {
            // 图文混合:相机 / 相册 / 文档。
            return FilePlan(camera = true, album = true, documents = true, multiple = multiple, mimeTypes = pickerMime)
        }
        // 文档 / 通用文件:只走文档选择(按 mime 过滤)。
        return FilePlan(camera = false, album = false, documents = true, multiple = multiple, mimeTypes = pickerMime)
    }

    /**
     * 清洗来源文件名 → 安全文件名(去路径 / 非法字符,无扩展名时补 [ext])。
     * 长度上限 100 字符,超长时尽量保留扩展名。
     */
    fun safeFileName(name: String, ext: String): String {
        // Drops any path before '/' or '\', replaces control characters and :*?"<>| with '_', and
        // then trims dots, so "..." ends up empty.
        val base = name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\u0000-\\u001f:*?\"<>|]"), "_").trim().trim('.')
        var candidate = base.ifEmpty { "下载文件" }
        // The extension is appended only when the name has no dot at all.
        if (!candidate.contains('.') && ext.isNotEmpty()) candidate += ".$ext"
        if (candidate.length > 100) {
            val tail = candidate.substringAfterLast('.', "")
            // For example, a 120-character name ending in ".pdf" keeps 96 characters, then '.',
            // then "pdf", which is exactly 100.
            if (tail.isNotEmpty() && tail.length < 10) return candidate.take(99 - tail.length) + "." + tail
            // With no extension, or one of 10 or more characters, the name is cut hard at 100 and
            // may lose its extension.
            candidate = candidate.take(100)
        }
        return candidate
    }

    /** 扩展名 → mime。 */
    val EXTENSIONS: Map<String, String> = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
        "heic" to "image/heic", "bmp" to "image/bmp",
        "pdf" to "application/pdf", "txt" to "text/plain", "csv" to "text/csv", "zip" to "application/zip",
        "doc" to "application/msword", "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel", "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint", "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "mp4" to "video/mp4", "mp3" to "audio/mpeg",
    )

    /**
     * mime 别名:过滤时把同义 mime 一并加入(如 text/csv 与 text/comma-separated-values)。
     */
    val ALIASES: Map<String, List<String>> = mapOf(
        "text/csv" to listOf("text/comma-separated-values"),
        "text/comma-separated-values" to listOf("text/csv"),
    )

    /** 安装包扩展名。 */
    val INSTALL_EXT: Set<String> = setOf("apk", "apks", "apkm", "xapk")
}
