/*
 * Always enabled, it sends each back press to whatever handler currentBack holds at that moment.
 */
package im.app.locshare

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState

/** 地图窗口接管系统返回，交给 [currentBack] 的当前值处理。 */
internal class MapWindowBackCallback(
    private val currentBack: MutableState<() -> Unit>,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = currentBack.value.invoke()
}
