/*
 * Accepts a pending install only when every check passes, so an unverified file is never reported
 * as ready.
 */
package im.app.update

import im.core.presentation.PendingInstall
import java.io.File

/**
 * Checks that a pending install file lies in the updates dir, is newer than the installed
 * version (190), and matches the manifest's size and SHA-256. A file in the updates dir
 * that fails the check is deleted.
 */
class RestorePendingOk(private val p: PendingInstall, private val file: File, private val updater: AppUpdater) {
    fun check(): Boolean {
        // Canonical paths resolve links and "..", so a file that only appears to be inside the dir
        // fails, and an error counts as outside.
        val inDir = runCatching {
            file.canonicalFile.parentFile == File(updater.context.cacheDir, "updates").canonicalFile
        }.getOrDefault(false)
        // The checks short-circuit, so hashing runs only after the cheaper tests pass; a hashing
        // error counts as a mismatch.
        return (inDir && file.isFile && p.manifest.versionCode > 190L && file.length() == p.manifest.size && runCatching { updater.sha256(file) }.getOrNull() == p.manifest.sha256).also { ok ->
            if (!ok && inDir) file.delete()
        }
    }
}
