/*
 * Copies a file into public Downloads through MediaFiles.publish. MediaStore.Downloads exists only
 * from Android Q, so older versions pass null and rely on the directory name.
 */
package im.app.media

import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

internal class SaveToDownloadsSuspend(
  private val files: MediaFiles,
  private val source: File,
  private val name: String,
  private val mime: String,
) {
  suspend operator fun invoke() =
    files.publish(
      source, name, mime,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Downloads.EXTERNAL_CONTENT_URI else null,
      Environment.DIRECTORY_DOWNLOADS,
    )
}
