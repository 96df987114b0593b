@file:JvmMultifileClass
@file:JvmName("StretchKt")

package im.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Asks before a link leaves the app for another one (ExternalAppAsk); the answer goes back to [ask]. */
@Composable
fun ExternalAppAskHost(ask: ExternalAppAsk) {
    val url = ask.asking ?: return
    val context = LocalContext.current
    val open = remember(ask, context) { ExternalAppAskAnswerAction(ask, context, 0) }
    val cancel = remember(ask, context) { ExternalAppAskAnswerAction(ask, context, 1) }
    AskDialog("打开外部应用？", url, "打开", { open.invoke() }, { cancel.invoke() })
}
