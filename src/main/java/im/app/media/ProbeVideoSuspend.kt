/*
 * Probes a video file for display size, duration and container type, then renames the file so its
 * extension matches the type chosen by VideoChoice.typeOf. The result is a PreparedVideo built
 * from the possibly renamed file, whose length is read after the rename.
 */
package im.app.media

import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import im.core.jsapi.VideoChoice
import im.core.model.ImLog
import java.io.File
import java.util.Locale

/** Reads a video's metadata and renames it to match its container. */
internal class ProbeVideoSuspend(private val file: File) {
  suspend operator fun invoke(): PreparedVideo {
    val retriever = MediaMetadataRetriever()
    // A failed open is only logged, and every later read then yields 0 or null instead of
    // throwing.
    val opened = runCatching { retriever.setDataSource(file.path) }
      .onFailure { ImLog.sink.log('W', "MediaFiles", "cannot read video metadata", it) }
      .isSuccess
    try {
      // A key that is missing, blank, non-numeric or throws on read comes back as 0.
      fun long(key: Int): Long =
        if (opened) runCatching { retriever.extractMetadata(key) }.getOrNull()?.trim()?.toLongOrNull() ?: 0L
        else 0L

      val width = long(METADATA_KEY_VIDEO_WIDTH).toInt()
      val height = long(METADATA_KEY_VIDEO_HEIGHT).toInt()
      val rotation = long(METADATA_KEY_VIDEO_ROTATION).toInt()
      // At 90 or 270 degrees the stored frame is sideways, so a 1920x1080 frame with rotation 90
      // is reported as 1080 wide and 1920 high.
      val swapped = rotation == 90 || rotation == 270
      val container = if (opened) runCatching { retriever.extractMetadata(METADATA_KEY_MIMETYPE) }.getOrNull() else null
      val (mime, ext) = VideoChoice.typeOf(container, file.name)
      // Rename to the extension matching the detected container; keep the old file if renaming fails.
      val named = if (file.name.substringAfterLast('.', "").lowercase(Locale.ROOT) != ext) {
        File(file.parentFile, "${file.nameWithoutExtension}.$ext").let { if (file.renameTo(it)) it else file }
      } else file
      return PreparedVideo(
        named,
        mime,
        long(METADATA_KEY_DURATION),
        if (swapped) height else width,
        if (swapped) width else height,
        named.length(),
      )
    } finally {
      // Release runs even when opening failed or the probe threw.
      runCatching { retriever.release() }
    }
  }
}
