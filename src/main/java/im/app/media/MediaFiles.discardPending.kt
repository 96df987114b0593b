/*
 * Cleans up a pending attachment's local files on the IO dispatcher, choosing how to delete by
 * where the file's parent sits relative to mediaDir.
 */
package im.app.media

import java.io.File

import kotlin.io.deleteRecursively

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the files behind a pending attachment. An empty `localPath` is ignored. The path names
 * either a file directly in mediaDir (deleted together with its `.thumb.jpg`), or a file inside a
 * per-set directory of mediaDir with a 36-character name (deleted as a whole). Both layouts are
 * checked against the canonical mediaDir so nothing else is passed to a recursive delete.
 */
suspend fun MediaFiles.discardPending(path: String?) {
    val localPath = path.orEmpty()
    withContext(Dispatchers.IO) {
        if (localPath.isEmpty()) return@withContext
        val file = File(localPath)
        // A bare file name has no parent, so nothing is deleted.
        val parent = file.parentFile ?: return@withContext
        val canonicalMediaDir = mediaDir.canonicalFile
        if (parent.canonicalFile == canonicalMediaDir) {
            file.delete()
            File("$localPath.thumb.jpg").delete()
        } else if (parent.parentFile?.canonicalFile == canonicalMediaDir && parent.name.length == 36) {
            parent.deleteRecursively()
        }
    }
}
