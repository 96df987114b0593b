/*
 * Streams one file from a signed URL into a partial file on disk. When the server answers 206 with
 * a matching Content-Range, it continues from the partial's current length; any other successful
 * reply rewrites the file from byte zero. Progress goes to the callback about every 256 KiB and
 * once at the end.
 */
package im.data.network

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import okhttp3.Request

import kotlin.io.use

class DownloadBody(
    private val part: File,
    private val size: Long,
    private val onProgress: (Long) -> Unit,
    private val signedUrl: String,
    private val transport: OkHttpTransport,
) {
    /** Stream [signedUrl] into [part], resuming an existing partial and
     *  reporting [onProgress] as bytes land. Throws [IOException] on a
     *  short read. */
    suspend fun run(scope: CoroutineScope) {
        part.parentFile?.mkdirs()

        // With 1,000,000 bytes already on disk, the request below carries Range bytes=1000000-.
        var done = if (part.isFile) part.length() else 0L
        // The partial already holds every expected byte.
        if (size > 0 && done == size) {
            onProgress(done)
            return
        }

        val req = Request.Builder().url(signedUrl)
        if (done > 0) req.header("Range", "bytes=$done-")
        transport.client.newCall(req.build()).await().use { resp ->
            // 416 with a partial on disk: nothing left to fetch past it.
            if (resp.code == 416 && done > 0) {
                onProgress(done)
                return
            }
            // Resume only when the server honored the range; anything
            // else re-downloads from zero.
            val resume = resp.code == 206 && done > 0 &&
                resp.header("Content-Range")?.startsWith("bytes $done-") ?: false
            // A resumed reply is always a 206, so this throws for any reply that is not 2xx.
            if (!resume && !resp.isSuccessful) {
                throw IOException("download HTTP ${resp.code}")
            }
            val body = resp.body ?: throw IOException("empty body")
            // A full reply restarts the count, and the stream opens with append false, which
            // truncates the old partial.
            if (!resume) done = 0
            FileOutputStream(part, resume).use { out ->
                body.source().inputStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    var lastReport = 0L
                    while (true) {
                        // The cancellation check runs before each read, so a cancelled scope stops
                        // the copy and leaves the partial on disk.
                        scope.coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // lastReport starts at 0 even when resuming. A fresh download first
                        // reports at 262,144 bytes, while a resume from 1,000,000 bytes reports
                        // after its first read.
                        if (done - lastReport >= 256 * 1024) {
                            onProgress(done)
                            lastReport = done
                        }
                    }
                }
            }
            onProgress(done)
            // A known size that differs from the final count fails the download, and a size of 0
            // skips this check.
            if (size > 0 && done != size) {
                throw IOException("downloaded $done of $size bytes")
            }
        }
    }
}
