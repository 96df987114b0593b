/*
 * Runs one playback action chosen by classId: 0 starts playback, 1 toggles it, and any other value
 * pauses it.
 */
package im.app.ui.media

class PickPreviewKtExternalSyntheticLambda5(
    val playback: Playback,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> playback.play()
            1 -> {
                // Toggles between playing and paused.
                if (playback.playing) {
                    val player = playback.player
                    if (player != null) {
                        if (playback.playing) {
                            // runCatching stops a failing pause from throwing, and playing is
                            // still set to false after it.
                            runCatching { player.pause() }
                        }
                        playback.playing = false
                    }
                } else {
                    playback.play()
                }
            }
            else -> {
                // Pausing needs a player. With no player, playing keeps its value, so a toggle
                // from that state does nothing.
                val player = playback.player
                if (player != null) {
                    if (playback.playing) {
                        runCatching { player.pause() }
                    }
                    playback.playing = false
                }
            }
        }
    }
}
