/*
 * Loads the QR text on a coroutine and reports the result through two Compose states.
 */
package im.app.ui.friends

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.ImLog
import java.util.concurrent.CancellationException

/**
 * 拉取自己的二维码文本写入 [text]。
 * 失败不抛——记一条警告日志，若 [text] 仍为空则把 [failed] 置为 true。
 * 协程可取消（[CancellationException] 重抛）。
 */
suspend fun loadMyQrCode(
    account: AccountSession,
    failed: MutableState<Boolean>,
    text: MutableState<String>,
) {
    // Clearing failed first lets a retry hide an earlier failure.
    failed.value = false
    try {
        val qr = account.loadMyQr()
        text.value = qr.qrText
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "MyQr", "load my qrcode failed: ${e.message}", null)
        // Text from an earlier load stays shown, so failure is flagged only when there is nothing
        // to show.
        if (text.value.isEmpty()) failed.value = true
    }
}
