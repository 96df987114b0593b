/*
 * Builds the disposable-effect body for one voice item, registering cleanup that stops the shared
 * AudioPlayer when the item is disposed.
 */
package im.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import im.app.media.AudioPlayer

internal class ChatRecordScreenKtExternalSyntheticLambda14(
    val classId: Int,
    val id: Long,
    val player: AudioPlayer,
) : (DisposableEffectScope) -> DisposableEffectResult {

    // Stops this item's playback when it leaves the composition.
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        when (classId) {
            0 -> scope.onDispose {
                // The id check limits the stop to playback of this item, so audio another item
                // started keeps playing.
                if (player.playing.value == id) player.stop()
            }
            else -> scope.onDispose {
                if (player.playing.value == id) player.stop()
            }
        }
}
