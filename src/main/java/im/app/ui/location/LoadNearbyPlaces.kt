/*
 * The list is rebuilt from the reverse-geocoding outcome, and the first entry is selected. A
 * failed geocoder setup and a response code other than 1000 both count as no result. In that case
 * the previous city code is kept, and without a pinned place the list falls back to the map-centre
 * entry.
 */
package im.app.ui.location

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.Place
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// 逆地理编码取中心点附近的地点，更新城市编码与地点列表。
internal suspend fun loadNearbyPlaces(
    context: Context,
    lat: Double,
    lng: Double,
    pinned: Place?,
    cityCode: MutableState<String>,
    places: MutableState<List<Place>>,
    selected: MutableIntState,
    loading: MutableState<Boolean>,
) {
    // Every failure resumes with null, so the code below always runs and clears loading.
    val result = suspendCancellableCoroutine<Amap.Nearby?> { cont ->
        val geocoder = try {
            GeocodeSearch(context.applicationContext)
        } catch (e: Exception) {
            ImLog.sink.log('W', "Amap", "geocode init failed", e)
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        geocoder.setOnGeocodeSearchListener(
            object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onGeocodeSearched(r: GeocodeResult?, rcode: Int) {}
                override fun onRegeocodeSearched(r: RegeocodeResult?, rcode: Int) {
                    if (rcode != 1000) {
                        cont.resume(null); return
                    }
                    val ac = r?.regeocodeAddress
                    val city = ac?.cityCode.orEmpty()
                    // POIs that lack a point take the queried coordinates.
                    val pois = ac?.pois.orEmpty().map {
                        val pt = it.latLonPoint
                        Place(
                            pt?.latitude ?: lat, pt?.longitude ?: lng,
                            it.title.orEmpty(), it.snippet.orEmpty(),
                        )
                    }
                    // The address entry is added only when the formatted address is non-empty.
                    val here = ac?.formatAddress?.takeIf { it.isNotEmpty() }
                        ?.let { Place(lat, lng, "当前位置", it) }
                    cont.resume(Amap.Nearby(cityCode = city, pois = ArrayList(pois), here = here))
                }
            }
        )
        geocoder.getFromLocationAsyn(
            RegeocodeQuery(LatLonPoint(lat, lng), 500f, "autonavi").apply {
                // "all" 才会带回周边 POI
                extensions = "all"
            },
        )
    }
    result?.let {
        // An empty city code from the result keeps the previous one.
        cityCode.value = it.cityCode.ifEmpty { cityCode.value }
    }
    // 置顶 pinned，其后是中心点地址与周边 POI；都没有时退回地图中心点，再按名称+地址去重
    val merged = buildList {
        pinned?.let { add(it) }
        result?.here?.let { add(it) }
        result?.pois?.let { addAll(it) }
    }.ifEmpty {
        listOf(Place(lat, lng, "地图上的位置", ""))
    }.distinctBy { "${it.name}|${it.address}" }
    places.value = merged
    selected.intValue = if (merged.isEmpty()) -1 else 0
    loading.value = false
    // 反查失败且没有置顶地点时提示，而不是静默给出空结果
    if (result == null && pinned == null) {
        Toasts.show("网络不可用，请稍后再试")
    }
}
