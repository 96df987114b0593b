/*
 * Builds the effect body that sets up the location map. The camera moves to the place at zoom 16.
 * A marker is added using the pin drawable drawn at pinWidth by pinHeight, anchored at its
 * horizontal centre and near its bottom edge, so the pin tip sits on the coordinate. Each step
 * runs in order in one coroutine, so the marker is placed before any locating starts. Locating
 * happens only when hasPermission returns true.
 */
package im.app.ui.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.jk.im.R
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope

/* Centres the map on the place, drops the pin marker and, when location
 * permission is already granted, starts locating the user. */
internal fun LocationViewSetup(
    place: Place,
    map: AMap,
    context: Context,
    pinWidth: Int,
    pinHeight: Int,
    showMe: Function2<*, *, *>,
    distanceState: MutableState<*>,
): suspend CoroutineScope.() -> Unit = {
    val latLng = LatLng(place.latitude, place.longitude)
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f))
    val options = MarkerOptions().position(latLng)

    /* Pin drawable rendered into a bitmap of the requested size. */
    val drawable: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_map_pin)!!
    val bitmap = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, pinWidth, pinHeight)
    drawable.draw(Canvas(bitmap))
    val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    map.addMarker(options.icon(descriptor).anchor(0.5f, 0.98f))

    if (context.locationViewScreenHasPermission()) {
        // The effect suspends here until locateMe resumes the continuation. This caller passes
        // true where the other locating effects pass false, and it hands showMe over directly.
        locationViewLocateMe(context, place, distanceState, true, showMe)
    }
}
