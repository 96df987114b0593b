package im.app.ui.location

import android.content.Context
import androidx.compose.runtime.MutableState
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope

/* Locates the user once the location permission has been granted. */
internal fun LocationViewPermissionLocate(
    showMe: Function2<*, *, *>,
    context: Context,
    place: Place,
    distanceState: MutableState<*>,
): suspend CoroutineScope.() -> Unit = {
    locationViewLocateMe(context, place, distanceState, false, showMe)
}
