/*
 * Both modes read the place at the current index when clicked and do nothing if it is gone. Pick
 * mode passes the place through CardUi.forSending. Send mode hands the raw place to sendLocation
 * on the given scope.
 */
package im.app.ui.location

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.amap.api.maps.AMap
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.TopBarButton
import im.core.presentation.CardUi
import im.core.presentation.Place
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 顶栏按钮：onPick 非空时回传所选地点（按钮文字"确定"），否则截图并发送到会话。
// 有选中地点且不在发送中时可点。
@Composable
internal fun LocationPickerSendButton(
    onPick: ((Place) -> Unit)?,
    scope: CoroutineScope,
    map: AMap,
    media: MediaFiles,
    account: AccountSession,
    cid: Long,
    onBack: () -> Unit,
    sending: MutableState<Boolean>,
    selected: MutableIntState,
    places: MutableState<List<Place>>,
) {
    val text = when {
        // Pick mode wins, so the label stays "确定" even while sending is true.
        onPick != null -> "确定"
        sending.value -> "发送中"
        else -> "发送"
    }
    val canSend = selected.intValue >= 0 && !sending.value
    TopBarButton(
        modifier = Modifier.padding(end = 12.dp),
        label = text,
        enabled = canSend,
        onClick = {
            val place = places.value.getOrNull(selected.intValue) ?: return@TopBarButton
            if (onPick != null) {
                // 只回传所选地点，不截图也不发送
                onPick(CardUi.forSending(place))
            } else {
                // sending is set before launching so the button disables at once. sendLocation
                // clears it only on failure; success leaves it set and calls onBack.
                sending.value = true
                scope.launch { sendLocation(place, map, media, account, cid, onBack, sending) }
            }
        },
    )
}
