/*
 * Marks the AMap page as loaded by listener or timeout, whichever comes first.
 */
package im.app.locshare

import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import kotlinx.coroutines.delay

internal suspend fun mapPageLoad(amap: AMap, mapLoaded: MutableState<Boolean>) {
    amap.setOnMapLoadedListener { mapLoaded.value = true }
    // 回调未触发时 1.5 秒后兜底视为已加载
    delay(1500)
    // A later listener call writes the same true value again.
    mapLoaded.value = true
}
