/*
 * Reads on the IO dispatcher and publishes the truncation flag, then splits pages on the Default
 * dispatcher into chunks; other exceptions are logged and the callback held in failed is invoked.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.core.model.ImLog

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加载并分页文本：在 IO 派发器读取并解码前 2 MiB（UTF-8→GBK 回退），
 * 再在 Default 派发器按换行优先切页（每页 ≤4096 字符）。
 * 读/解码失败时记日志并调用 [failed] 中的回调。
 */
suspend fun loadTextPages(
    f: File,
    truncated: MutableState<Boolean>,
    chunks: MutableState<List<String>?>,
    failed: MutableState<() -> Unit>,
) {
    try {
        val (text, trunc) = withContext(Dispatchers.IO) { readTextPage(f) }
        truncated.value = trunc
        val pages = withContext(Dispatchers.Default) { splitTextPages(text) }
        chunks.value = pages
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        ImLog.sink.log('W', "TextPages", "read text failed", e)
        failed.value.invoke()
    }
}
