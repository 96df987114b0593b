/*
 * The map is moved onto the place and captured. The bitmap is saved through MediaFiles, and
 * sendRequest runs inside the account's send chain for this conversation. Any exception other than
 * cancellation is logged and shown as a toast, and it resets sending so the button is enabled
 * again.
 */
package im.app.ui.location

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.Place
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

// 移图到所选地点后截图并发送，成功后返回；失败时恢复 sending 并提示。
// 截图为 null 或发送抛异常都按失败处理。
suspend fun sendLocation(
    place: Place,
    map: AMap,
    media: MediaFiles,
    account: AccountSession,
    cid: Long,
    onBack: () -> Unit,
    sending: MutableState<Boolean>,
) {
    try {
        // 移图到所选点，稍等渲染后再截图
        moveTo(map, place.latitude, place.longitude, zoom = null)
        delay(400)
        val bitmap = suspendCancellableCoroutine<Bitmap?> { cont ->
            map.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                override fun onMapScreenShot(p0: Bitmap?) { if (cont.isActive) cont.resume(p0) }
                // Whichever callback arrives first resumes; a null bitmap is turned by the elvis
                // below into an error and so into a failed send.
                override fun onMapScreenShot(p0: Bitmap?, p1: Int) { if (cont.isActive) cont.resume(p0) }
            })
        } ?: error("map screenshot failed")
        // 截图落盘
        val file = media.saveMapSnapshot(bitmap)
        val sendPlace = CardUi.forSending(place)
        account.sendChain.run(cid) { sendRequest(account, cid, file, sendPlace) }
        // onBack runs only after the send chain call returns without throwing, and sending stays
        // true on this path.
        onBack()
    } catch (e: CancellationException) { throw e  // 取消不吞掉
    } catch (e: Exception) {
        ImLog.sink.log('W', "LocationPicker", "send location failed", e)
        Toasts.show("位置发送失败，请重试")
        sending.value = false
    }
}
