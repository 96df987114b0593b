package im.app.ui.location

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import im.app.ui.media.`OpenWithKt$$ExternalSyntheticLambda3`
import im.core.presentation.Place
import im.core.sync.ApiKt
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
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
    val onLocated = `OpenWithKt$$ExternalSyntheticLambda3`(18, showMe, map)
    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
        ApiKt.`LocationViewScreen$locateMe`(context, place, distanceState, false, onLocated, continuation)
    }
    locatingState.value = false
}
