/*
 * Launches creation of a personal identity with the given name and toasts either success or a
 * message chosen from the failure. opening is reset to false in finally, so the caller's flag
 * tracks the request's whole lifetime.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.app.AppGraph.SwitchBlockedException
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.addPersonalIdentity(
    graph: AppGraph,
    name: String,
    opening: MutableState<Boolean>,
) {
    launch {
        try {
            graph.openPersonalIdentity(name)
            Toasts.show("已添加")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Identity", "open personal failed: ${e.message}", null)
            // The code is null for non-API errors, so IOException gets the network message and
            // anything else the generic one. Unlisted codes show the number.
            val code = (e as? ApiException)?.code
            Toasts.show(
                when {
                    e is SwitchBlockedException -> e.message ?: ""
                    code == null -> if (e is IOException) "网络不可用，请稍后再试" else "添加没有成功，请稍后再试"
                    code == 2018 -> "暂未开放注册"
                    code == 1000 -> "昵称不符合要求，请修改后再试"
                    code == 4011 -> "昵称含违规内容，请修改后再试"
                    code == 1004 -> "操作太频繁，请稍后再试"
                    else -> "添加没有成功，请稍后再试（$code）"
                }
            )
        } finally {
            opening.value = false
        }
    }
}
