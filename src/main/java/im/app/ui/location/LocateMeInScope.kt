package im.app.ui.location

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope

// 在协程中重新定位当前位置。
internal suspend fun locateMeInScope(
    context: Context,
    loading: MutableState<Boolean>,
    me: MutableState<Pair<Double, Double>?>,
    map: AMap,
    scope: CoroutineScope,
    query: MutableState<String>,
    cityCode: MutableState<String>,
    places: MutableState<List<Place>>,
    selected: MutableIntState,
) = locateMe(context, loading, me, map, scope, query, cityCode, places, selected)
