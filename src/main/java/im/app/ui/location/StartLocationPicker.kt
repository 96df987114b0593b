/*
 * The listener gets the same places, selection, query, loading and city-code state that locateMe
 * receives, so both write into one list. Focus and keyboard are dropped before the map is wired
 * up. The listener is installed before the permission check, so it is in place on both branches.
 */
package im.app.ui.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope

// 进入选位面：收起焦点与键盘、挂上镜头监听；已有定位授权则直接定位，否则请求授权。
internal suspend fun startLocationPicker(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    map: AMap,
    context: Context,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    places: MutableState<List<Place>>,
    selected: MutableIntState,
    scope: CoroutineScope,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    cityCode: MutableState<String>,
    me: MutableState<Pair<Double, Double>?>,
) {
    // 清除焦点并收起键盘
    focus.clearFocus()
    // The controller may be null, in which case only focus is cleared.
    keyboard?.hide()
    // 镜头停稳后自动刷新附近地点
    map.setOnCameraChangeListener(
        CameraChangeListener(places, selected, scope, query, loading, context, cityCode),
    )
    // Either fine or coarse access alone is enough to locate directly.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        locateMe(context, loading, me, map, scope, query, cityCode, places, selected)
    } else {
        // Only the request is started here, and nothing is located on this path.
        permission.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }
}
