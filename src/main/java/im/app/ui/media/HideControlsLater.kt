/*
 * While controls are visible and playback is running, waits three seconds, then hides the
 * controls.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 控件显示且播放中时，3 秒后隐藏控件
internal suspend fun HideControlsLater(play: Playback, controls: MutableState<Boolean>) {
    while (controls.value && play.playing) {
        delay(3000L)
        controls.value = false
    }
}
