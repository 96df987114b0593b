/*
 * Keeps at most one cached APK, plus its partial download, in the cache's updates folder, and
 * reuses a cached copy whose length and SHA-256 match the manifest. Otherwise fetchToPart fills a
 * .part file, which is accepted only when its length and hash match, then renamed to the final
 * name.
 */
package im.app.update

import im.core.model.ImLog
import im.core.presentation.DownloadFailure
import im.core.presentation.UpdateManifest
import java.io.File
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Downloads, verifies, caches. Returns the verified APK file. */
internal suspend fun AppUpdater.download(manifest: UpdateManifest, onProgress: (Float) -> Unit): File {
    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
    val target = File(dir, "im-${manifest.versionCode}.apk")
    val part = File(dir, "im-${manifest.versionCode}-${manifest.sha256.take(16)}.apk.part")
    // Removes every other file, such as APKs and parts from earlier versions.
    dir.listFiles()?.forEach { if (it.name != target.name && it.name != part.name) it.delete() }
    if (target.exists() && target.length() == manifest.size && sha256(target) == manifest.sha256) {
        return target
    }
    target.delete()
    var resumeFrom = fetchToPart(part, manifest, onProgress)
    var attempt = 0
    while (true) {
        // Cancellation is checked before each hashing pass.
        currentCoroutineContext().ensureActive()
        if (part.length() == manifest.size && sha256(part) == manifest.sha256) break
        val reason = "checksum mismatch"
        part.delete()
        ImLog.sink.log('W', "AppUpdater", "update $reason (reused $resumeFrom bytes, attempt $attempt)", null)
        // A mismatch is retried once, and only when the previous attempt resumed from reused bytes.
        if (attempt != 0 || resumeFrom <= 0) {
            throw AppUpdater.DownloadRejected(DownloadFailure.Checksum, reason)
        }
        attempt++
        resumeFrom = fetchToPart(part, manifest, onProgress)
    }
    if (!part.renameTo(target)) throw IOException("rename failed")
    return target
}
