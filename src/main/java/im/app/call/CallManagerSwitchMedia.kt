/*
 * Switches the call's media through the server and reconciles local state with the result. On
 * success mediaPending is cleared, and syncMedia runs only if the epoch captured as my still
 * equals epoch. Any other failure goes to onSwitchMediaFailed.
 */
package im.app.call

import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.protocol.ServerCall
import java.util.concurrent.CancellationException

/**
 * 切换媒体：请求服务端后复位 [CallManager.mediaPending]，纪元 [my] 仍有效时按返回结果同步媒体；
 * 失败交给 [onSwitchMediaFailed]。
 */
internal suspend fun CallManager.switchMedia(ui: CallManager.Ui, media: String, my: Int) {
    val call: ServerCall = try {
        api.media(ui.callId, media)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        onSwitchMediaFailed(ui, my, e)
        return
    }
    mediaPending = false
    if (my == epoch) syncMedia(call, deviceId, seq = null)
}

/** 切换失败收口：复位 mediaPending；纪元仍有效且 code 不是 8000/8001 时回退 UI 并提示。 */
private fun CallManager.onSwitchMediaFailed(ui: CallManager.Ui, my: Int, e: Exception) {
    ImLog.w("CallManager", "switch media failed", e)
    mediaPending = false
    // Once epoch has moved past my, the UI is left untouched and only the pending flag is reset.
    if (epoch != my) return
    val code = (e as? ApiException)?.code
    if (code == 8001 || code == 8000) return
    // 其余失败：把媒体/扬声器/摄像头回退到 ui 中的值
    _state.value?.let { cur ->
        _state.value = cur.copy(
            media = ui.media,
            speaker = ui.speaker,
            cameraOff = ui.cameraOff,
        )
        engine.setSpeaker(ui.speaker)
        applyVideo()
    }
    // A failure that is not an ApiException (code null) shows the network message. Any other code
    // shows the generic one.
    Toasts.show(
        if (code == null) {
            "网络不可用，请稍后再试"
        } else {
            "切换失败，请稍后再试"
        },
    )
}
