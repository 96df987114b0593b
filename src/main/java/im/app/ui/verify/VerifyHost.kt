/*
 * The UI side of VerifyFlow: rememberVerifyFlow builds one flow for a screen (this device's key,
 * the account's identity, toasts) and VerifyHost shows whatever panel the flow asks for: the prove
 * sheet (SMS code or password), the confirm dialog before signing, or the "set a screen lock"
 * dialog that opens the system's security settings. Every button only posts an event to the flow.
 */
package im.app.ui.verify

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.components.AskDialog
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.Toasts
import im.app.ui.theme.LocalImColors
import im.app.verify.AndroidVerifyDevice
import im.core.presentation.VerifyFlow
import im.core.presentation.VerifyPanel
import kotlinx.coroutines.CompletableDeferred

/** 给一个界面用的校验流程：本机密钥、当前账号的身份、提示走 Toasts。 */
@Composable
fun rememberVerifyFlow(graph: AppGraph, session: AccountSession): VerifyFlow {
    val waiting = remember { arrayOfNulls<CompletableDeferred<ActivityResult>>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        waiting[0]?.complete(it)
    }
    return remember(session) {
        val device = AndroidVerifyDevice(graph.context, graph.verifyKeys) { intent ->
            if (intent != null) rememberVerifyFlowResult(intent, waiting, launcher)
        }
        VerifyFlow(graph.verifyApi, device, { graph.verifyWho(session.userId) }, Toasts::show)
    }
}

/** 校验面板是否正在显示。 */
@Composable
fun VerifyFlow.showing(): Boolean = panel.collectAsState().value != null

/** 按 [flow] 当前的面板显示验证身份的底部面板或对话框。 */
@Composable
fun VerifyHost(flow: VerifyFlow) {
    val panel by flow.panel.collectAsState()
    val colors = LocalImColors.current
    val context = LocalContext.current
    when (val p = panel) {
        null -> Unit
        is VerifyPanel.Prove -> key(p.id) {
            val password = remember { mutableStateOf("") }
            val code = remember { mutableStateOf("") }
            val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
            LaunchedEffect(p.sentAt) { proveSheetTimer(p.timer, now) }
            ImBottomSheet(onDismiss = ProveAction(flow, p, 0)) { sheet ->
                ProveSheetContent(p, flow, colors, password, p.timer, code, now, sheet)
            }
        }
        is VerifyPanel.Confirm -> AskDialog(
            p.title, p.detail.ifEmpty { null }, "确定", ConfirmAction(flow, p, 1), ConfirmAction(flow, p, 0),
        )
        is VerifyPanel.NeedLock -> AskDialog(
            "请先设置锁屏",
            "这个操作需要用手机的指纹、人脸或锁屏密码确认是你本人，请先在系统设置里设置锁屏密码。",
            "去设置",
            {
                context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                flow.post(VerifyFlow.Event.Cancel(p.id))
            },
            { flow.post(VerifyFlow.Event.Cancel(p.id)) },
        )
    }
}
