/*
 * Fetches a URL with OkHttp into a temporary .part file and renames it onto the target, so a
 * non-empty target means a finished download. Signed requests get at most two attempts: a 403 on
 * the first signed attempt invalidates the cached signature and loops once more. The HTTP call is
 * tied to the coroutine's Job so cancellation aborts it, and the part file is removed whenever no
 * target file results.
 */
package im.app.media

import im.core.sync.FileExpiredException

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

import okhttp3.Request

/** Downloads [url] into [target] through a `.part` file in [dir], signing the URL first when [sign] is set. */
@OptIn(InternalCoroutinesApi::class)
suspend fun MediaFiles.download(
    target: File,
    dir: File,
    sign: Boolean,
    url: String,
    onProgress: ((Long, Long) -> Unit)?,
): File {
    // An existing non-empty target is reused without any network access.
    if (target.isFile && target.length() > 0) return target
    val part = File(dir, "${target.name}.part")
    val signer = if (sign) this.signer() else null
    try {
        repeat(2) { attempt ->
            val signed = try {
                signer?.let { signedOrNull(it, url) } ?: url
            } catch (e: FileExpiredException) {
                // The remote file has expired; fall back to a local copy if one exists.
                return localCopy(url) ?: throw e
            }
            val hc = okHttp.newCall(Request.Builder().url(signed).build())
            // Cancels the in-flight call when the coroutine's job completes or is cancelled; it is
            // disposed in finally so the handler never outlives this attempt.
            val cancelWithJob = coroutineContext[Job]?.invokeOnCompletion(true, true) { hc.cancel() }
            try {
                val resp = hc.execute()
                if (resp.code == 403 && attempt == 0 && signer != null && signed != url) {
                    // A rejected signed URL: drop the cached signature and retry once.
                    resp.use { signer.invalidate(url) }
                } else {
                    resp.use {
                        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                        val body = resp.body!!
                        if (onProgress == null) {
                            body.source().inputStream().use { input ->
                                FileOutputStream(part).use { out -> input.copyTo(out) }
                            }
                        } else {
                            copyWithProgress(body.source().inputStream(), part, body.contentLength(), onProgress)
                        }
                        // Renaming only after the full body is written keeps partial data out of
                        // target.
                        if (!part.renameTo(target)) throw IOException("rename failed")
                    }
                    return target
                }
            } finally {
                cancelWithJob?.dispose()
            }
            coroutineContext.ensureActive()
        }
        throw IOException("HTTP 403")
    } finally {
        if (!target.isFile) part.delete()
    }
}
