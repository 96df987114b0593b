/*
 * Turns a map bitmap into a 480x240 JPEG with a random UUID name in the media directory and
 * returns that file.
 */
package im.app.media

import android.graphics.Bitmap
import java.io.File
import java.util.UUID

/** Crops the snapshot to 2:1, scales it to 480x240 and stores it as a JPEG in the media directory. */
internal class SaveMapSnapshotSuspend(private val snapshot: Bitmap, private val files: MediaFiles) {
  suspend operator fun invoke(): File {
    val src = snapshot
    // Wide images keep their full height and cut a centred 2:1 strip, so 1000x300 crops at x=200
    // with width 600. Taller images keep their full width and use width/2 rows.
    val (x, y, side, rows) = if (src.width <= 0 || src.height <= 0) {
      listOf(0, 0, 0, 0)
    } else if (src.width >= src.height * 2) {
      val side = src.height * 2
      listOf((src.width - side) / 2, 0, side, src.height)
    } else {
      val side = src.width / 2
      listOf(0, (src.height - side) / 2, src.width, side)
    }
    if (side <= 0 || rows <= 0) throw MediaException("empty map snapshot")
    val cropped = Bitmap.createBitmap(src, x, y, side, rows)
    val scaled = Bitmap.createScaledBitmap(cropped, 480, 240, true)
    val out = File(files.mediaDir, "${UUID.randomUUID()}.jpg")
    VideoCache.writeJpeg(scaled, out)
    return out
  }
}
