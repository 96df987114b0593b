/*
 * Uploads a local file to a server-given URL over HTTP, either whole through put or as one byte
 * range of a multipart upload through putPart, and reports cumulative bytes sent through a
 * callback. Each method builds a request from the URL, method and headers the server supplied. It
 * wraps the file in a RequestBody that streams from disk in 16 KiB reads, sends the call and
 * checks the status code. The client is derived from the one passed in, so it shares its pool,
 * with 60-second write and read timeouts and no overall call deadline.
 */
package im.data.network

import im.core.protocol.PartUploadUrl
import im.core.protocol.UploadTokenResp
import im.core.sync.MultipartGoneException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * 对象上传——带进度上传到 [UploadTokenResp.uploadUrl]。
 * write/read timeout 60s，无 callTimeout。
 */
class OkHttpObjectStorage(client: OkHttpClient) {

    /** 与 API client 共用连接池，只放宽 timeout。 */
    private val client: OkHttpClient = client.newBuilder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * [onProgress] 是累计已发字节数。
     * @throws IOException 非 2xx
     */
    suspend fun put(resp: UploadTokenResp, file: File, onProgress: (Long) -> Unit = {}) {
        // Content-Type is matched case-insensitively and taken out of the header map, because
        // OkHttp sets it from the body's contentType(); an unparsable value becomes null and the
        // body goes without a type.
        val contentType = resp.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
        val req = Request.Builder().url(resp.uploadUrl).apply {
            // Content-Type is skipped here so the request does not carry it both as a header and
            // from the body.
            resp.headers.forEach { (k, v) -> if (!k.equals("Content-Type", true)) header(k, v) }
            method(
                resp.method,
                ProgressBody(file, contentType?.toMediaTypeOrNull(), onProgress),
            )
        }.build()
        // use closes the response on both paths so its connection can be released; the response
        // body is never read.
        client.newCall(req).await().use { r ->
            if (!r.isSuccessful) throw IOException("upload ${resp.objectKey} failed: HTTP ${r.code}")
        }
    }

    /**
     * 上传 [file] 中从 [offset] 起的 [length] 字节到 [url]。返回 ETag。
     * 404 抛 [MultipartGoneException]；其他非 2xx / 缺 ETag 抛 IOException。
     */
    suspend fun putPart(url: PartUploadUrl, file: File, offset: Long, length: Long, onProgress: (Long) -> Unit): String {
        val req = Request.Builder().url(url.url).apply {
            // header() replaces any earlier value with the same name, so map keys that differ only
            // in case end with the last one iterated.
            url.headers.forEach { (k, v) -> header(k, v) }
            // method 为空串时按 PUT
            method(url.method.ifEmpty { "PUT" }, RangeBody(file, offset, length, onProgress))
        }.build()
        client.newCall(req).await().use { r ->
            if (r.code == 404) throw MultipartGoneException("part ${url.partNumber}: upload is gone")
            if (!r.isSuccessful) throw IOException("upload part ${url.partNumber} failed: HTTP ${r.code}")
            // 返回非空白的 ETag
            return r.header("ETag")?.takeIf { it.isNotBlank() }
                ?: throw IOException("upload part ${url.partNumber}: no ETag")
        }
    }

    /** 流式发 [file]，每读最多 16 KiB 报一次累计进度。 */
    private class ProgressBody(
        private val file: File,
        private val type: MediaType?,
        private val onProgress: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type
        /**
         * The declared length is the file's size at the time this is called, and OkHttp frames the
         * body with it.
         */
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            file.source().use { src ->
                val buf = Buffer()
                var sent = 0L
                while (true) {
                    // Moves up to 16 KiB from the file into buf; -1 marks end of file.
                    val read = src.read(buf, 16_384)
                    if (read == -1L) break
                    // Drains exactly the bytes just read from buf, so buf is empty again at the
                    // top of each loop.
                    sink.write(buf, read)
                    sent += read
                    // A 40,000-byte file reports 16384, 32768, then 40000.
                    onProgress(sent)
                }
            }
        }
    }

    /** 流式发 [file] 的 [offset, offset+length) 范围——分片上传，不一次性读入内存。 */
    private class RangeBody(
        private val file: File,
        private val offset: Long,
        private val length: Long,
        private val onProgress: (Long) -> Unit,
    ) : RequestBody() {
        /**
         * Parts carry no content type of their own; any type comes only from url.headers.
         */
        override fun contentType() = null
        override fun contentLength() = length
        override fun writeTo(sink: BufferedSink) {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(offset)
                var sent = 0L
                val buf = ByteArray(16_384)
                while (sent < length) {
                    // Each read asks for no more than what remains. For a length of 20,000, the
                    // reads ask for 16384 and then 3616, so nothing past offset+length is sent.
                    val read = raf.read(buf, 0, minOf(buf.size.toLong(), length - sent).toInt())
                    // Hitting end of file early throws rather than sending fewer bytes than
                    // contentLength declared.
                    if (read < 0) throw IOException("file shorter than expected: ${file.path}")
                    sink.write(buf, 0, read)
                    sent += read
                    // Progress counts bytes of this part only, starting at zero, not at the file
                    // offset.
                    onProgress(sent)
                }
            }
        }
    }
}
