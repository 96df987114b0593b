/*
 * Polls the player position every 200 ms and exits once playing turns false.
 */
package im.app.ui.media

import kotlinx.coroutines.delay

internal suspend fun playbackPositionLoop(playback: Playback) {
  while (playback.playing) {
    playback.player?.let { p ->
      if (playback.prepared)
        try { playback.positionMs = p.currentPosition.toLong() } catch (_: Throwable) { }
    }
    delay(200)
  }
}
