/*
 * Fetches a URL with caller-supplied headers into a new container file. It returns that file with
 * the response's Content-Disposition and content type, and raises IOException on a non-2xx status
 * or a missing body.
 */
package im.app.media

import java.io.IOException
import okhttp3.Request

/** 容器内发起的下载：落到容器下载目录，返回临时文件 + 响应头。 */
internal suspend fun downloadForContainer(
    files: MediaFiles,
    url: String,
    headers: Map<String, String>,
): WebDownload {
    val file = files.newContainerDownload("download.part")
    val request = Request.Builder().url(url).apply {
        headers.forEach { (key, value) -> header(key, value) }
    }.build()
    files.okHttp.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("empty body")
        // Rejects early when the declared length exceeds 104_857_600 bytes (100 × 1024 × 1024). An
        // unknown length is reported as -1 and passes this check.
        if (body.contentLength() > 104_857_600L) throw MediaException("文件太大，无法下载")
        var written = 0L
        body.source().inputStream().use { input ->
            file.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    written += n
                    // The running count enforces the same limit when the server sent no length or
                    // understated it. The check comes before each write.
                    if (written > 104_857_600L) throw MediaException("文件太大，无法下载")
                    output.write(buf, 0, n)
                }
            }
        }
        // Parameters are dropped from the content type, so "text/html; charset=utf-8" becomes
        // "text/html".
        return WebDownload(
            file = file,
            disposition = response.header("Content-Disposition"),
            mime = body.contentType()?.let { "${it.type}/${it.subtype}" },
        )
    }
}
