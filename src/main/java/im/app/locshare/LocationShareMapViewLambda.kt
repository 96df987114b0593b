/*
 * Map-view factory that ignores the given context and always returns the same prebuilt
 * TextureMapView.
 */
package im.app.locshare

import android.content.Context
import com.amap.api.maps.TextureMapView

internal class LocationShareMapViewLambda(
    private val mapView: TextureMapView,
) : (Context) -> TextureMapView {

    override fun invoke(it: Context): TextureMapView {
        return mapView
    }
}
