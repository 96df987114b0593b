/*
 * Stops audio playback when a composition effect is disposed, if the playing id matches this
 * effect's message id. Nothing happens when no audio is playing.
 */
package im.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import im.app.media.AudioPlayer

internal class AudioStopEffect(
    private val classId: Int,
    private val playedMessageId: Long,
    private val audioPlayer: AudioPlayer,
) : DisposableEffectResult {
    // Kind 0 stops playback of any id in the 1000 below the base; other kinds stop only the negated base id.
    override fun dispose() {
        val current = audioPlayer.playing.value ?: return
        if (classId == 0) {
            // With playedMessageId 5000, playing ids 4001 through 5000 stop playback, while 4000
            // and 5001 do not.
            if (current.isWithin(playedMessageId, 1000) && current <= playedMessageId) {
                audioPlayer.stop()
            }
        } else {
            if (current == -playedMessageId) {
                audioPlayer.stop()
            }
        }
    }
}

/**
 * The window excludes its lower end, target - left, and includes target itself.
 */
private fun Long.isWithin(target: Long, left: Long): Boolean =
    this <= target && this > target - left
