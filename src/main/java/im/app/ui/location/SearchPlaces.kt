/*
 * results ends up null for an empty keyword and an empty list for either no hits or a failure, and
 * searchFailed tells the last two apart. A failed client setup and a response code other than 1000
 * both resume the coroutine with null, which becomes an empty list with searchFailed set to true.
 */
package im.app.ui.location

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItemV2
import com.amap.api.services.poisearch.PoiResultV2
import com.amap.api.services.poisearch.PoiSearchV2
import im.core.model.ImLog
import im.core.presentation.Place
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 按关键字搜索高德 POI，以当前镜头中心按距离排序。
 * 搜索失败时置 searchFailed 并给出空结果。
 */
internal suspend fun searchPlaces(
    map: AMap,
    context: Context,
    keyword: MutableState<String>,
    searchFailed: MutableState<Boolean>,
    results: MutableState<List<Place>?>,
    cityCode: MutableState<String>,
) {
    val kw = keyword.value.trim()
    searchFailed.value = false
    if (kw.isEmpty()) { results.value = null; return }
    // Old hits are cleared before the wait, so they don't show while the new search is pending.
    results.value = null
    // If the caller is cancelled during this wait, no request is sent.
    delay(350)  // 输入稳定后再发，避免每键一发
    val center = map.cameraPosition?.target
    val city = cityCode.value
    // Without a camera target, the search is centred on 0.0, 0.0.
    val lat = center?.latitude ?: 0.0
    val lng = center?.longitude ?: 0.0
    val found = suspendCancellableCoroutine<List<Place>?> { cont ->
        val query = PoiSearchV2.Query(kw, "", city).apply {
            // Only the first page, of up to 20 POIs, is fetched.
            pageSize = 20
            pageNum = 1
            isCityLimit = false  // 不限定城市
            location = LatLonPoint(lat, lng)
            isDistanceSort = true
        }
        val search = try {
            PoiSearchV2(context.applicationContext, query)
        } catch (e: Exception) {
            ImLog.sink.log('W', "Amap", "poi search init failed", e)
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        search.setOnPoiSearchListener(
            object : PoiSearchV2.OnPoiSearchListener {
                override fun onPoiSearched(result: PoiResultV2?, rcode: Int) {
                    cont.resume(
                        if (rcode == 1000) {
                            result?.pois.orEmpty().map { poi ->
                                val point = poi.latLonPoint
                                Place(
                                    point?.latitude ?: 0.0, point?.longitude ?: 0.0,
                                    poi.title.orEmpty(), poi.snippet.orEmpty(),
                                )
                            }
                        } else {
                            null
                        },
                    )
                }
                override fun onPoiItemSearched(p: PoiItemV2?, rcode: Int) {}
            },
        )
        search.searchPOIAsyn()
    }
    searchFailed.value = found == null
    results.value = found ?: emptyList()
}
