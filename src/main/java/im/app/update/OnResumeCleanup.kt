/*
 * Lists the updates cache dir once, keeps only files that parse as a newer build and deletes the
 * rest; a missing dir gives an empty list.
 */
package im.app.update

import java.io.File

/**
 * Deletes files in the updates cache dir unless they are named `im-<code>...` with a
 * version code above the installed one (190).
 */
class OnResumeCleanup(private val updater: AppUpdater) {
    fun run() {
        val stale = File(updater.context.cacheDir, "updates").listFiles().orEmpty().filter {
            val code = it.name.takeIf { name -> name.startsWith("im-") }
                ?.removePrefix("im-")?.takeWhile(Char::isDigit)?.toLongOrNull()
            // For example, "im-191.apk" is kept, while "im-190.apk" and "im-x.apk", which has no
            // digits, are deleted.
            code == null || code <= 190L
        }
        stale.forEach(File::delete)
    }
}
