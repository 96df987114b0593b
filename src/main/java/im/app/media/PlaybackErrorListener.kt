/*
 * Handles a Playback player error by logging both codes and marking it failed and stopped;
 * returning true keeps the completion listener from also firing.
 */
package im.app.media

import android.media.MediaPlayer

import im.app.ui.media.Playback
import im.core.model.ImLog

internal class PlaybackErrorListener(private val playback: Playback) :
  MediaPlayer.OnErrorListener {
  override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
    ImLog.sink.log('W', "Playback", "media error $what/$extra", null)
    playback.failed = true
    playback.setPlaying(false)
    return true
  }
}
