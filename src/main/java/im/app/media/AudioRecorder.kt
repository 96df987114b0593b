/*
 * Records mono AAC voice notes into an MPEG-4 file. start ends any open recording, configures and
 * starts a fresh MediaRecorder, and only then stores it and the file. stop ends it through
 * stopQuietly and hands back the file only when sending and it holds bytes, deleting it otherwise.
 */
package im.app.media

import android.content.Context
import android.media.MediaRecorder

import im.core.model.ImLog

import java.io.File
import java.io.IOException

/**
 * Minimal voice-note recorder: AAC (m4a) in a caller-provided file. One recording at a time.
 */
internal class AudioRecorder(private val context: Context) {
  private var recorder: MediaRecorder? = null
  private var file: File? = null

  /** Start writing to [file]. Throws on mic/codec failure (caller surfaces it). */
  @Throws(IOException::class)
  fun start(file: File) {
    // Ends and releases any recorder still open, so only one holds the microphone.
    stopQuietly()
    @Suppress("DEPRECATION")
    val r = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
      MediaRecorder(context) else MediaRecorder()
    // MediaRecorder requires this order: source, then output format, then encoder and its
    // settings.
    r.setAudioSource(MediaRecorder.AudioSource.MIC)
    r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    r.setAudioChannels(1)
    r.setAudioSamplingRate(16_000)
    r.setAudioEncodingBitRate(32_000) // ~240 KB/min
    r.setOutputFile(file.path)
    try {
      r.prepare()
      r.start()
    } catch (e: Exception) {
      // On failure the recorder is released, the partial file deleted and the error rethrown; the
      // fields stay cleared from stopQuietly.
      runCatching { r.release() }
      file.delete()
      throw e
    }
    recorder = r
    this.file = file
  }

  /**
   * Stop and return the file if the recording is usable (>0 bytes), else null (deletes it).
   * `send` false = discard (cancelled gesture).
   */
  fun stop(send: Boolean): File? {
    val f = file
    val ok = stopQuietly()
    file = null
    // Example: a cancelled gesture, a failed stop or an empty file all delete the file and return
    // null.
    return if (!send || !ok || f == null || !f.isFile || f.length() == 0L) {
      f?.delete()
      null
    } else f
  }

  /**
   * False when nothing was recording or stop threw, which happens when no usable audio was
   * captured; release runs in every case.
   */
  private fun stopQuietly(): Boolean {
    val r = recorder ?: return false
    recorder = null
    return try {
      r.stop()
      true
    } catch (e: RuntimeException) {
      ImLog.sink.log('W', "AudioRecorder", "stop failed", e)
      false
    } finally {
      r.release()
    }
  }

}
