/*
 * Effect body that sets the shared started flag when the playback reports it is playing; this code
 * never clears the flag, which VideoPageStartedReset does for inactive pages.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class VideoPagePlayingCheck(
    private val playback: Playback,
    private val started: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /** 正在播放时标记为「已开始播放」。 */
    override suspend fun invoke(p1: CoroutineScope): Unit = with(p1) {
        if (playback.playing) {
            started.value = true
        }
    }
}
