/*
 * Copies ExoPlayer callbacks into Compose state for the video viewer: play, buffering, end,
 * duration, position, size and first frame. On a 403 from a remote stream it invalidates the
 * cached URL once and bumps attempt. Any other error, or a second 403, sets failed.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import im.app.AccountSession
import im.core.model.ImLog
import im.core.presentation.ViewerImage
import java.io.File

internal class VideoPlayerListener(
  private val playing: MutableState<Boolean>,
  private val player: ExoPlayer,
  private val controls: VideoControls,
  private val buffering: MutableState<Boolean>,
  private val ended: MutableState<Boolean>,
  private val duration: MutableLongState,
  private val position: MutableLongState,
  private val videoSize: MutableState<IntSize?>,
  private val firstFrame: MutableState<Boolean>,
  private val file: File?,
  private val account: AccountSession,
  private val image: ViewerImage,
  private val resigned: MutableState<Boolean>,
  private val attempt: MutableIntState,
  private val failed: MutableState<Boolean>,
) : Player.Listener {
  override fun onIsPlayingChanged(isPlaying: Boolean) {
    playing.value = isPlaying
  }

  override fun onPlaybackStateChanged(state: Int) {
    // IDLE counts as buffering, so the spinner also shows before prepare and after a stop.
    buffering.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
    ended.value = state == Player.STATE_ENDED
    if (state == Player.STATE_READY) {
      val dur = player.duration
      // An unknown or zero duration keeps the last known value.
      if (dur > 0L) duration.longValue = dur
    }
    if (ended.value) {
      // Pins progress to the end and brings the controls back when playback finishes.
      position.longValue = duration.longValue
      controls.visible = true
    }
  }

  override fun onPlayerError(error: PlaybackException) {
    ImLog.sink.log('W', "ViewerVideo", "play failed ${error.errorCodeName}", error)
    val http = error.cause as? HttpDataSource.InvalidResponseCodeException
    // A remote stream answering 403 gets one retry with a freshly fetched URL.
    if (http?.responseCode == 403 && !resigned.value && file == null) {
      // The flag allows only one retry, and a local file never takes this path.
      resigned.value = true
      account.client.files.invalidate(image.url)
      // Raising attempt is the only retry signal here, and failed and buffering stay unchanged.
      attempt.intValue += 1
      return
    }
    failed.value = true
    buffering.value = false
  }

  override fun onRenderedFirstFrame() {
    firstFrame.value = true
  }

  override fun onVideoSizeChanged(size: VideoSize) {
    if (size.width > 0 && size.height > 0) {
      // Width is scaled by the pixel aspect ratio, so 640x480 at 1.5 becomes 960x480. Zero sizes
      // keep the last value.
      videoSize.value =
        (IntSize(
          (size.width * size.pixelWidthHeightRatio).toInt(),
          size.height,
        ))
    }
  }
}
