/*
 * Handles a tap on a voice item's URL. AudioTaps decides from the item id, the URL and the id now
 * playing whether to stop playback, ignore the tap or sign the URL and then play it.
 */
package im.app.ui.chat

import im.app.media.AudioPlayer
import im.app.media.MediaFiles
import im.core.presentation.AudioTaps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatRecordScreenKtRecordList21211151(
    val audioBase: Long,
    val index: Int,
    val audioTaps: AudioTaps,
    val player: AudioPlayer,
    val scope: CoroutineScope,
    val media: MediaFiles,
) : (String) -> Unit {

    override fun invoke(url: String) {
        // Each voice item gets its own id below the base.
        val id = audioBase - index.toLong()
        val step = audioTaps.tap(id, url, player.playing.value)
        when (step) {
            AudioTaps.Step.Stop -> player.stop()
            AudioTaps.Step.Ignore -> {}
            is AudioTaps.Step.Sign -> scope.launch {
                val signedUrl = media.signedUrl(url)
                // Play only if no newer tap came in while the URL was signed.
                if (step.ticket == audioTaps.last) {
                    player.toggle(id, signedUrl)
                }
            }
        }
    }
}
