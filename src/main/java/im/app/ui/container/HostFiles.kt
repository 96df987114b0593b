/*
 * Maps random tokens to files and serves those files to a WebView. register stores a file and MIME
 * type under a token and returns a URL. resolve looks that token up again. respondFile reads an
 * optional Range header and answers 206 with a slice wrapped in BoundedInput, 200 with the whole
 * file, or 404 when the token is unknown or the file is gone.
 */
package im.app.ui.container

import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves registered files to a WebView on a fake origin (https://im-host.invalid). Each file is
 * registered under a fresh opaque token and can then be fetched through the returned URL.
 */
class HostFiles {
  data class Entry(val file: File, val mime: String)

  val files = ConcurrentHashMap<String, Entry>()

  fun register(file: File, mime: String): String {
    /**
     * Removing the dashes leaves a 32-character hex token, which becomes the URL's last path
     * segment.
     */
    val token = UUID.randomUUID().toString().replace("-", "")
    files[token] = Entry(file, mime)
    return "https://im-host.invalid/tmp/$token"
  }

  fun resolve(url: String): Entry? {
    val prefix = "https://im-host.invalid/tmp/"
    if (!url.startsWith(prefix)) return null
    // Both an unknown token and a file deleted after registration yield null.
    return files[url.removePrefix(prefix)]?.takeIf { it.file.exists() }
  }

  /**
   * Serve a registered file from the fake origin with single byte-range support. A valid single
   * range is answered with 206 and the exact slice; anything else gets the whole file with 200.
   * Accept-Ranges is always advertised.
   */
  fun respondFile(url: String, requestHeaders: Map<String, String>): WebResourceResponse {
    val e = resolve(url) ?: return notFound()
    val f = e.file
    val size = f.length()
    // The header name is matched ignoring case, and only the first Range entry is used.
    val rangeHeader =
      requestHeaders.entries.firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
        ?.trim()

    val range: Pair<Long, Long>? =
      rangeHeader
        ?.removePrefix("bytes=")
        ?.takeIf { it != rangeHeader.trim() && !it.contains(',') }
        ?.let { spec ->
          val dash = spec.indexOf('-')
          // Empty files and specs without a dash never get a range.
          if (dash < 0 || size <= 0) null
          else {
            val startPart = spec.substring(0, dash).trim()
            val endPart = spec.substring(dash + 1).trim()
            var start: Long
            var end: Long
            if (startPart.isEmpty()) {
              // Suffix range: bytes=-N => last N bytes.
              val suffix = endPart.toLongOrNull() ?: return@let null
              // With size 1000, bytes=-200 gives 800..999, and bytes=-5000 clamps to 0..999.
              start = (size - suffix).coerceAtLeast(0)
              end = size - 1
            } else {
              start = startPart.toLongOrNull() ?: return@let null
              // An open end means the last byte: bytes=500- gives 500..999, and bytes=0-5000
              // clamps to 999.
              end = endPart.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
            }
            // A start after the end or beyond the file yields null, so the full file is sent.
            if (start in 0..end && end < size) Pair(start, end) else null
          }
        }

    if (range == null) {
      return WebResourceResponse(
        e.mime,
        null,
        200,
        "OK",
        mapOf("Cache-Control" to "no-store", "Accept-Ranges" to "bytes", "Content-Length" to size.toString()),
        FileInputStream(f),
      )
    }

    val (start, end) = range
    val stream = FileInputStream(f)
    // Moving the channel position also moves the stream, so reading begins at start.
    stream.channel.position(start)
    val length = (end - start + 1)
    return WebResourceResponse(
      e.mime,
      null,
      206,
      "Partial Content",
      mapOf(
        "Cache-Control" to "no-store",
        "Accept-Ranges" to "bytes",
        "Content-Range" to "bytes $start-$end/$size",
        "Content-Length" to length.toString(),
      ),
      BoundedInput(stream, length),
    )
  }

  /**
   * Caps reads at the range length so the body matches Content-Length, and returns -1 once
   * exhausted.
   */
  private class BoundedInput(private val input: FileInputStream, private var remaining: Long) : java.io.InputStream() {
    override fun read(): Int {
      if (remaining <= 0) return -1
      val value = input.read()
      if (value >= 0) remaining -= 1
      return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      if (remaining <= 0) return -1
      val toRead = minOf(length.toLong(), remaining).toInt()
      val count = input.read(buffer, offset, toRead)
      if (count > 0) remaining -= count.toLong()
      return count
    }

    override fun close() = input.close()
  }

  companion object {
    fun notFound() =
      WebResourceResponse(
        "text/plain",
        "utf-8",
        404,
        "Not Found",
        emptyMap(),
        java.io.ByteArrayInputStream(byteArrayOf()),
      )
  }
}
