/*
 * Launches creation of a personal identity with the given name and toasts either success or a
 * message chosen from the failure. opening is reset to false in finally, so the caller's flag
 * tracks the request's whole lifetime. AddIdentityFlow is the drawer's "添加身份" sheet that asks
 * for the name and starts it.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import im.app.AccountSession
import im.app.AppGraph
import im.app.AppGraph.SwitchBlockedException
import im.app.ui.components.BusyMask
import im.app.ui.components.InputSheet
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.addPersonalIdentity(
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

/** 添加个人身份：填一个名字（默认是自己的名字）后开通并切过去；开通中盖一层忙碌遮罩。 */
@Composable
fun AddIdentityFlow(graph: AppGraph, session: AccountSession, show: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val opening = remember { mutableStateOf(false) }
    val users = session.users.collectAsState().value
    if (show) {
        InputSheet(
            "添加个人身份",
            users[session.userId]?.name.orEmpty(),
            onDismiss,
            { name ->
                onDismiss()
                opening.value = true
                scope.addPersonalIdentity(graph, name.trim(), opening)
            },
            placeholder = "昵称",
        )
    }
    if (opening.value) BusyMask()
}
