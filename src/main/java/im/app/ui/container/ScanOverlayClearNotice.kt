/*
 * Hides a notice after 2.4 seconds; if the coroutine is cancelled during the delay, the notice is
 * never cleared.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun scanOverlayClearNotice(notice: MutableState<String?>) {
    // 提示显示 2.4 秒后清除。
    delay(2400)
    notice.value = null
}
