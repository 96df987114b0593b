/*
 * Replaces a transcoded output with a copy of the source, taking the copy path for content URIs
 * and File.copyTo for plain paths.
 */
package im.app.media

import android.net.Uri

import java.io.File

// Drops the transcoded output and its thumbnail, then copies the original next to it as a plain file.
internal suspend fun VideoSender.fallbackFile(out: File, name: String, source: String, sourceUri: Uri): File {
    out.delete(); File(out.path + ".thumb.jpg").delete()
    val fb = File(out.parentFile, "file_" + sanitize(name))
    // copyTo with overwrite set to false throws if the fallback file already exists.
    if (source.startsWith("content://")) copy(sourceUri, fb) else File(source).copyTo(fb, false)
    return fb
}
