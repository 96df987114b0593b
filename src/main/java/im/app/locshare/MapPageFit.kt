/*
 * Positions the camera after the map has loaded. fitted tracks progress: 0 means nothing done, 1
 * means centred on one spot at zoom 16, and 2 means all spots framed. Multiple spots are framed
 * once, even after a single-spot centring, and after that the camera is never moved again.
 */
package im.app.locshare

import androidx.compose.runtime.MutableState

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

import im.core.model.ImLog

/** 把相机对准有位置的点：仅一个点时居中定位，多个点时整体取景（只做一次）。 */
internal fun fitCamera(
    spots: Map<Long, Spot>,
    selfId: Long,
    map: AMap,
    px: Float,
    loaded: MutableState<Boolean>,
    fitted: MutableState<Int>,
) {
    if (!loaded.value || spots.isEmpty()) return
    val hasOthers = spots.size > 1
    if (fitted.value == 0 && !hasOthers) {
        val s = spots[selfId] ?: spots.values.first()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(s.latitude, s.longitude), 16f))
        fitted.value = 1
    } else if (fitted.value < 2 && hasOthers) {
        val pad = (80 * px).toInt()
        val b = LatLngBounds.Builder()
        spots.values.forEach { b.include(LatLng(it.latitude, it.longitude)) }
        // If the bounds move fails, the failure is logged and fitted is still set to 2, so it is
        // not retried.
        runCatching { map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), pad)) }
            .onFailure { ImLog.sink.log('W', "LocationShare", "fit bounds failed", it) }
        fitted.value = 2
    }
}
