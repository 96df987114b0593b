/*
 * When a frozen frame holds exactly one code, waits 600 ms and then finishes the scan with that
 * code's text and format; with zero or several codes, it returns without finishing.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 冻结画面中只有一个码时，短暂停留后直接以该码作为结果结束扫描。 */
internal suspend fun scanOverlayFinishAfterDelay(
    frozen: MutableState<ScanFreeze?>,
    req: ScanRequest,
    dismiss: () -> Unit,
) {
    // 仅处理单码；多码时由用户点击选择。
    val code = frozen.value?.codes?.singleOrNull() ?: return
    // 停留片刻，让用户看到识别到的码。
    delay(600)
    finishScanOverlay(req, dismiss, ScanResult.Code(code.text, code.format))
}
