/*
 * Keeps a toggle's shown value in step with its stored value, sharing the requests counters with
 * saveAndSettle.
 */
package im.app.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 存储值变化时：若当前没有进行中的保存请求（requests[1] 为进行中请求数），
// 就把显示态同步为存储值；有请求在进行时交给 saveAndSettle 收尾。
internal suspend fun CoroutineScope.settleShown(
    requests: IntArray,
    stored: Boolean,
    shown: MutableState<Boolean>,
) {
    // While a save is in flight, shown keeps the value the click set instead of reverting
    // mid-save.
    if (requests[1] == 0) shown.value = stored
}
