/*
 * Streams the manifest URL into the partial file, first choosing from the existing file's length
 * whether to start over, resume with a Range request, or return at once. Each of at most two
 * attempts checks free space, records its call on the updater, and lets rangeReply judge the
 * status and Content-Range header to decide whether to append, overwrite, stop or retry. The body
 * is copied in 64 KiB chunks, with cancellation checked per chunk and progress reported at
 * whole-percent steps.
 */
package im.app.update

import im.core.model.ImLog
import im.core.presentation.AppUpdate
import im.core.presentation.DownloadFailure
import im.core.presentation.RangeReply
import im.core.presentation.ResumePlan
import im.core.presentation.UpdateManifest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Downloads the update into the `.part` file, resuming from its current length when possible.
 * Returns the offset the written data starts at, or the manifest size when the file is already
 * complete. A range reply that doesn't match the request restarts the download once.
 */
class FetchToPartLambda(
    private val part: File,
    private val m: UpdateManifest,
    private val updater: AppUpdater,
    private val onProgress: (Float) -> Unit,
) {
    suspend fun fetch(scope: CoroutineScope): Long =
        with(AppUpdate) {
            // Null when there is no regular file at that path, which leads to a fresh start.
            val local = part.takeIf(File::isFile)?.length()
            // An empty file, or one longer than the manifest size, cannot be resumed and is
            // treated as fresh.
            val plan = if (local != null && local > 0 && local <= m.size) {
                if (local == m.size) ResumePlan.Verify else ResumePlan.Range(local)
            } else {
                ResumePlan.Fresh
            }
            var offset = when (plan) {
                ResumePlan.Fresh -> {
                    part.delete()
                    0L
                }
                // A file already at full size returns from fetch without making any request.
                ResumePlan.Verify -> return m.size
                is ResumePlan.Range -> plan.offset
            }
            repeat(2) {
                val dir = part.parentFile ?: throw IOException("no updates dir")
                // Keep 20 MiB of headroom beyond the remaining download.
                if (dir.usableSpace + offset < m.size + 20L * 1024 * 1024) {
                    // Free space plus bytes already held must reach the size plus headroom: with a
                    // 100 MiB size and a 30 MiB offset, at least 90 MiB must be free.
                    throw AppUpdater.DownloadRejected(DownloadFailure.NoSpace, "not enough space: ${dir.usableSpace}")
                }
                val b = Request.Builder().url(m.url)
                if (offset > 0) b.header("Range", "bytes=$offset-")
                val newCall = updater.okHttp.newCall(b.build())
                // The finally block clears this only while it still holds this call, so a newer
                // call stored meanwhile is left in place.
                updater.downloadCall = newCall
                try {
                    // Throws if the scope is already cancelled, so no request is sent.
                    scope.coroutineContext.ensureActive()
                    newCall.execute().use { resp ->
                        when (val reply = rangeReply(resp.code, offset, m.size, resp.header("Content-Range"))) {
                            is RangeReply.Append -> offset = reply.offset
                            // With offset 0 the output stream below opens without append, so a
                            // restart overwrites the old file.
                            RangeReply.Restart -> offset = 0
                            RangeReply.Complete -> return offset
                            RangeReply.Discard -> {
                                ImLog.w("AppUpdater", "update range reply does not match: ${resp.header("Content-Range")}, restarting")
                                part.delete()
                                offset = 0
                                // Ends only this attempt; the next one requests from byte zero,
                                // and a second Discard falls through to the final throw.
                                return@repeat
                            }
                            RangeReply.Fail -> throw IOException("HTTP ${resp.code}")
                        }
                        val body = resp.body ?: throw IOException("empty body")
                        // An unknown length of -1 passes this check, leaving the loop's overflow
                        // test to enforce the size.
                        if (body.contentLength() > m.size - offset) {
                            part.delete(); throw AppUpdater.DownloadRejected(
                                DownloadFailure.Checksum,
                                "content-length ${body.contentLength()} > ${m.size - offset}",
                            )
                        }
                        var overflow = false
                        body.byteStream().use { input ->
                            FileOutputStream(part, offset > 0).use { output ->
                                var written = offset
                                val buf = ByteArray(64 * 1024)
                                var lastPct = -1
                                while (true) {
                                    scope.coroutineContext.ensureActive()
                                    val n = input.read(buf); if (n < 0) break
                                    written += n
                                    // The count rises before the write, so a chunk that would pass
                                    // the size is never written.
                                    if (written > m.size) { overflow = true; break }
                                    output.write(buf, 0, n)
                                    // For example, 50 of 200 bytes gives 25, reported once as
                                    // 0.25.
                                    val pct = (written * 100 / m.size).toInt().coerceIn(0, 100)
                                    if (pct != lastPct) { lastPct = pct; onProgress(pct / 100f) }
                                }
                            }
                        }
                        if (overflow) {
                            part.delete(); throw AppUpdater.DownloadRejected(
                                DownloadFailure.Checksum,
                                "body larger than ${m.size}",
                            )
                        }
                        return offset
                    }
                } finally { if (updater.downloadCall === newCall) updater.downloadCall = null }
            }
            throw IOException("range reply mismatch twice")
        }
}
