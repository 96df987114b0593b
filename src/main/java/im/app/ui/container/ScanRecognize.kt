/*
 * Decodes a code from a picked image off the main thread, then either freezes the scan on the
 * found result or posts a not-found message to notice.
 */
package im.app.ui.container

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片二维码识别。[detectImage] 在 [Dispatchers.Default] 上执行，识别失败视为未识别到；
 * 未识别到码时在 [notice] 中给出提示。
 */
suspend fun recognize(
    context: Context,
    uri: Uri,
    request: ScanRequest,
    torch: ScanTorch,
    frozen: MutableState<ScanFreeze?>,
    notice: MutableState<String?>,
) {
    val found = withContext(Dispatchers.Default) {
        // Any exception from detectImage becomes null, so a failure reads the same as finding
        // nothing.
        runCatching { detectImage(context, uri, request.types) }.getOrNull()
    }
    if (found != null) freezeScan(request, context, torch, frozen, found) else notice.value = "没有识别到二维码"
}
