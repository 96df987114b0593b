/*
 * Publishes a video into the Movies collection and derives its MIME type from the extension of the
 * name.
 */
package im.app.media

import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/** Publishes a video to the gallery, typed by its file extension and falling back to MP4. */
internal class SaveVideoToGallerySuspend(
  private val files: MediaFiles,
  private val source: File,
  private val name: String,
) {
  suspend operator fun invoke() {
    // Unknown extensions, or ones that map to non-video types, fall back to video/mp4; clip.MOV,
    // for example, is looked up as mov.
    val mime = MimeTypeMap.getSingleton()
      .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
      ?.takeIf { it.startsWith("video/") }
      ?: "video/mp4"
    files.publish(
      source, name, mime, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES,
    )
  }
}
