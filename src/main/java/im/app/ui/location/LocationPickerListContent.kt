/*
 * Rows read from places, while taps write to the shared placesState, selected, keyword and results
 * state. In both modes the selection and list are written before the map moves. That way
 * CameraChangeListener finds the new centre on the selected place.
 */
package im.app.ui.location

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.amap.api.maps.AMap
import im.core.presentation.CardUi
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope

// 地点列表：搜索中点选结果则以它为中心重新加载附近地点；否则选中该项并把地图移过去。
internal fun LazyListScope.LocationPickerListContent(
    places: List<Place>,
    searching: Boolean,
    focusOwner: FocusManager,
    map: AMap,
    scope: CoroutineScope,
    context: Context,
    me: MutableState<Pair<Double, Double>?>,
    selected: MutableIntState,
    keyword: MutableState<String>,
    results: MutableState<List<Place>?>,
    placesState: MutableState<List<Place>>,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    cityCode: MutableState<String>,
) {
    val keys = placeKeys(places)
    // Keys come from placeKeys, so rows that share coordinates and name still get distinct keys.
    itemsIndexed(places, key = { index, _ -> keys[index] }) { index, place ->
        val distance = me.value?.let {
            CardUi.distanceMeters(
                it.first, it.second, place.latitude, place.longitude
            )
        }?.let { CardUi.distanceText(it) }
        PlaceRow(
            place = place,
            active = !searching && index == selected.intValue,
            distance = distance,
        ) {
            // Clearing keyword and results leaves search mode, and the list becomes just this
            // place at index 0 before nearby places are loaded with it pinned.
            if (searching) {
                keyword.value = ""
                results.value = null
                focusOwner.clearFocus()
                placesState.value = listOf(place)
                selected.intValue = 0
                moveTo(map, place.latitude, place.longitude, animate = false)
                loadNearby(
                    scope, query, loading, context, cityCode, placesState, selected,
                    place.latitude, place.longitude, pinned = place,
                )
            } else {
                // The tap reads the live list rather than the rendered one, and ignores an index
                // that is no longer in it.
                placesState.value.getOrNull(index)?.let {
                    selected.intValue = index
                    moveTo(map, it.latitude, it.longitude)
                }
            }
        }
    }
}

// 同经纬度且同名的地点追加 #n 序号，保证列表 key 唯一
private fun placeKeys(places: List<Place>): List<String> {
    val counts = HashMap<String, Int>()
    return places.map { place ->
        val key = "${place.latitude},${place.longitude}|${place.name}"
        // merge returns the running count. For example, two "1.0,2.0|A" entries give "1.0,2.0|A"
        // and then "1.0,2.0|A#2".
        val n = counts.merge(key, 1, Int::plus) ?: 1
        if (n != 1) "$key#$n" else key
    }
}
