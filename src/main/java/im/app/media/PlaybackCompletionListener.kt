/*
 * Handles a Playback's player reaching its end: unless looping, marks it stopped and sets position
 * to the full duration, so progress reads complete.
 */
package im.app.media

import android.media.MediaPlayer

import im.app.ui.media.Playback

internal class PlaybackCompletionListener(private val playback: Playback) :
  MediaPlayer.OnCompletionListener {
  override fun onCompletion(mp: MediaPlayer?) {
    // A looping player restarts by itself; otherwise park at the end.
    if (!playback.loop) {
      playback.setPlaying(false)
      playback.positionMs = playback.durationMs
    }
  }
}
