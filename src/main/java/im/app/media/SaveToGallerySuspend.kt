/*
 * Sniffs the first 12 bytes of an image to choose its MIME type and extension, then publishes it
 * to Pictures under the given name with that extension swapped in.
 */
package im.app.media

import android.provider.MediaStore
import android.os.Environment
import java.io.File

/** Publishes an image to the gallery under its sniffed format, named to match it. */
internal class SaveToGallerySuspend(
  private val files: MediaFiles,
  private val source: File,
  private val name: String,
) {
  suspend operator fun invoke() {
    val head = ByteArray(12)
    // An unreadable file counts as zero bytes read, so every check fails and the image is
    // published as JPEG.
    val header = runCatching { source.inputStream().use { it.read(head) } }.getOrDefault(0)
    val (mime, ext) = when {
      imageTypeAt(header, head, 0, "GIF8") -> "image/gif" to ".gif"
      // PNG needs a 0x89 byte at offset 0 followed by the PNG tag at offset 1.
      header >= 4 && head[0] == 0x89.toByte() && imageTypeAt(header, head, 1, "PNG") -> "image/png" to ".png"
      imageTypeAt(header, head, 0, "RIFF") && imageTypeAt(header, head, 8, "WEBP") -> "image/webp" to ".webp"
      else -> "image/jpeg" to ".jpg"
    }
    files.publish(
      source, "${name.substringBeforeLast('.', name)}$ext", mime,
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES,
    )
  }

  /** True when the first [read] bytes of [head] hold the ASCII [tag] at [offset]. */
  private fun imageTypeAt(read: Int, head: ByteArray, offset: Int, tag: String): Boolean =
    read >= offset + tag.length && tag.indices.all { head[offset + it] == tag[it].code.toByte() }
}
