/*
 * Connects a MediaPlayer to a TextureView surface and mirrors its state into a Playback holder.
 * playbackTextureView installs a listener that creates the Surface when the texture appears.
 * playbackPlayer, run from a DisposableEffect, builds the player, prepares it asynchronously and
 * updates Playback flags from its callbacks. Because the texture and the prepared player can
 * arrive in either order, whichever comes second attaches the surface. Disposal releases both.
 */
package im.app.ui.media

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import im.core.model.ImLog

private fun Playback.surfaceTextureListener(): TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
  override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
    surface = Surface(texture)
    // Before preparation the prepared listener attaches the surface instead, so it is only passed
    // here once the player is ready.
    if (player != null && prepared) player?.setSurface(surface)
  }
  override fun onSurfaceTextureSizeChanged(t: SurfaceTexture, w: Int, h: Int) { }
  override fun onSurfaceTextureDestroyed(t: SurfaceTexture): Boolean {
    try { surface?.release() } catch (_: Throwable) { }
    surface = null
    playing = false
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true
  }
  override fun onSurfaceTextureUpdated(t: SurfaceTexture) { }
}

internal fun Playback.playbackTextureView(ctx: Context): TextureView {
  val view = TextureView(ctx)
  view.surfaceTextureListener = surfaceTextureListener()
  return view
}

internal fun Playback.playbackPlayer(scope: DisposableEffectScope): DisposableEffectResult {
  val mediaPlayer = MediaPlayer()
  // Stored before setup so that disposal can release the player even if a later setup step throws.
  player = mediaPlayer
  try {
    mediaPlayer.apply {
      setSource(this)
      isLooping = loop
      surface?.let { setSurface(it) }
      setOnPreparedListener {
        prepared = true
        durationMs = duration.toLong()
        // Covers a surface that became available after setup started.
        if (surface != null) setSurface(surface)
        // Playback.play, not MediaPlayer.start, so other audio stops first. Autoplay is skipped
        // while in a call, so play never shows its in-call toast here.
        if (autoPlay && inCall.invoke() != true) play()
      }
      setOnVideoSizeChangedListener { _, w, h ->
        if (w > 0 && h > 0) { this@playbackPlayer.videoWidth = w; this@playbackPlayer.videoHeight = h }
      }
      setOnCompletionListener {
        playing = false
        // A non-looping clip rewinds to the start after finishing.
        if (!loop) seekTo(0)
      }
      setOnErrorListener { _, _, _ ->
        failed = true
        playing = false
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        true
      }
      prepareAsync()
    }
  } catch (e: Exception) {
    ImLog.sink.log('W', "Playback", "open failed", e)
    // The dispose callback below is still registered on this path, so the half-built player is
    // released.
    failed = true
  }
  return scope.onDispose(playbackDispose())
}

internal fun Playback.playbackDispose(): () -> Unit = {
  try { player?.release() } catch (_: Throwable) { }
  player = null
  playing = false
  prepared = false
  try { surface?.release() } catch (_: Throwable) { }
  surface = null
}
