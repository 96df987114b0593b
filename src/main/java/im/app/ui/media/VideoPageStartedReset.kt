/*
 * Effect body that clears the shared started flag once the page is no longer active, and leaves
 * the flag untouched while the page is active.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class VideoPageStartedReset(
    private val active: Boolean,
    private val started: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /** 页面不再活跃时重置「已开始播放」状态。 */
    override suspend fun invoke(p1: CoroutineScope): Unit = with(p1) {
        if (!active) {
            started.value = false
        }
    }
}
