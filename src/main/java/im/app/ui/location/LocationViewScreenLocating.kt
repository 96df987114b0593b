package im.app.ui.location

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope

/* Locates the user on request, then clears the locating flag. */
internal fun LocationViewLocating(
    showMe: Function2<*, *, *>,
    map: AMap,
    context: Context,
    place: Place,
    distanceState: MutableState<*>,
    locatingState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    // Shows the own position and brings the camera to it.
    val onLocated = { lat: Double, lng: Double ->
        @Suppress("UNCHECKED_CAST")
        (showMe as (Double, Double) -> Unit)(lat, lng)
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
    }
    locationViewLocateMe(context, place, distanceState, false, onLocated)
    locatingState.value = false
}
