/*
 * Reloads go through loadNearby with no pinned place, into the same list and selection that the
 * rows read, so each settled move can replace the list. onCameraChange is empty, so only finished
 * moves act.
 */
package im.app.ui.location

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

// 镜头停稳后按中心点刷新附近地点；中心仍在当前选中地点上时不刷新。
internal class CameraChangeListener(
    private val places: MutableState<List<Place>>,
    private val selected: MutableIntState,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val cityCode: MutableState<String>,
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(position: CameraPosition?) {}

    // 中心点与选中地点的经纬度相差都不足 1e-6 时视为同一点
    override fun onCameraChangeFinish(position: CameraPosition?) {
        val target = position?.target ?: return
        // A missing or out-of-range selection yields null, so the reload always runs.
        val stored = places.value.getOrNull(selected.intValue)
        // For example, a selected latitude of 39.9 against a centre of 39.9000004 differs by 4e-7,
        // counts as the same point and skips the reload.
        val same = stored != null &&
            abs(stored.latitude - target.latitude) < 1e-6 &&
            abs(stored.longitude - target.longitude) < 1e-6
        if (same) return
        loadNearby(
            scope, query, loading, context, cityCode, places, selected,
            target.latitude, target.longitude, null,
        )
    }
}
