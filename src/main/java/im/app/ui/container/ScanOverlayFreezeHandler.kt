/*
 * Wraps scanOverlayFreeze as a single-argument function: it holds the request, context, torch and
 * frozen state, so the scanner only has to pass each ScanFreeze.
 */
package im.app.ui.container

import android.content.Context
import androidx.compose.runtime.MutableState

/** 把扫描得到的冻结结果交给 ScanOverlay 的 freeze 处理。 */
internal class ScanOverlayFreezeHandler(
    private val request: ScanRequest,
    private val context: Context,
    private val torch: ScanTorch,
    private val frozenState: MutableState<ScanFreeze?>,
) : ((ScanFreeze) -> Unit) {
    override fun invoke(freeze: ScanFreeze) {
        freezeScan(request, context, torch, frozenState, freeze)
    }
}
