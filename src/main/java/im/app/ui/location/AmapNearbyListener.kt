/*
 * Turns one reverse-geocode callback into an Amap.Nearby and resumes the caller's continuation
 * with it, or with null on failure. The current point takes the given lat and lng, while each POI
 * keeps its own coordinates.
 */
package im.app.ui.location

import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import im.core.model.ImLog
import im.core.presentation.Place
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** 逆地理 + 周边搜索合二为一：同一次回调里返回当前点和周边兴趣点。 */
internal class AmapNearbyListener(
  private val cont: CancellableContinuation<Amap.Nearby?>,
  private val lat: Double,
  private val lng: Double,
) : GeocodeSearch.OnGeocodeSearchListener {

  override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}

  override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
    if (!cont.isActive) return
    val ra = result?.regeocodeAddress
    // 1000 为成功码。
    if (rCode != 1000 || ra == null) {
      ImLog.w("Amap", "regeocode failed code=$rCode")
      cont.resume(null)
      return
    }
    // An empty formatAddress makes here null below, but POIs are still returned.
    val addressTitle = ra.formatAddress.orEmpty()
    // Takes the first non-blank of: the first POI's title if its distance is 0..30 (25 wins, 31
    // falls through), building, neighborhood, street plus number, then the formatted address.
    val aroundTitle =
      ra.pois
        ?.firstOrNull()
        ?.takeIf { it.distance in 0..30 }
        ?.title
        ?: ra.building?.takeIf { it.isNotBlank() }
        ?: ra.neighborhood?.takeIf { it.isNotBlank() }
        ?: ra.streetNumber?.let { "${it.street.orEmpty()}${it.number.orEmpty()}" }?.takeIf {
          it.isNotBlank()
        }
        ?: addressTitle
    val here =
      if (addressTitle.isEmpty()) null else Place(lat, lng, aroundTitle, addressTitle)
    // POIs without coordinates or with blank titles are dropped, and a blank snippet falls back to
    // the formatted address.
    val pois =
      (ra.pois ?: emptyList()).mapNotNull { p ->
        val ll = p.latLonPoint ?: return@mapNotNull null
        Place(ll.latitude, ll.longitude, p.title.orEmpty(), p.snippet.orEmpty().ifBlank { addressTitle })
      }.filter { it.name.isNotBlank() }
    cont.resume(Amap.Nearby(here, ArrayList(pois), ra.cityCode.orEmpty()))
  }
}
