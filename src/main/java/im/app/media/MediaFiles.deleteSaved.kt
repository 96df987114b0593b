/*
 * Removes a saved file on the IO dispatcher, choosing the content resolver or java.io.File by the
 * location's scheme prefix.
 */
package im.app.media

import android.net.Uri

import im.core.model.ImLog

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes a saved file — a `content://` entry via the content resolver, or a plain file path.
 *  Best-effort: failures are logged and reported as `false`. */
suspend fun MediaFiles.deleteSaved(loc: String): Boolean = withContext(Dispatchers.IO) {
    try {
        if (loc.startsWith("content://")) {
            // Succeeds only if the resolver reports at least one deleted row.
            context.contentResolver.delete(Uri.parse(loc), null, null) > 0
        } else {
            File(loc).delete()
        }
    } catch (e: Exception) {
        ImLog.sink.log('W', "MediaFiles", "delete saved file failed", e)
        false
    }
}
