/*
 * Runs the failure callback held in failed when play has failed.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

// 播放失败时调用回调
internal fun VideoPageFailureCheck(play: Playback, failed: MutableState<()->Unit>) {
    if (play.failed) failed.value()
}
