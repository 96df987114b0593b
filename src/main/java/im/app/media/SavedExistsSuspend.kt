/*
 * Checks whether a saved location still exists, either as a plain file path or as a content URI
 * that opens for reading.
 */
package im.app.media

import android.net.Uri
import java.io.File

internal class SavedExistsSuspend(private val loc: String, private val files: MediaFiles) {
  suspend operator fun invoke(): Boolean =
    if (!loc.startsWith("content://")) File(loc).isFile
    else try {
      files.context.contentResolver.openFileDescriptor(Uri.parse(loc), "r")?.close() != null
    } catch (e: Exception) {
      false
    }
}
