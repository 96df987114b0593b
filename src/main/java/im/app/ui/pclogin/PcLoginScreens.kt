/*
 * The phone's side of signing in elsewhere. PcLoginScreen manages the signed-in PC client: the
 * phone-mute and auto-login switches (each tap numbered so only the newest reconciles) and signing
 * the PC out behind step-up verification; it polls the sessions every 60 s while started.
 * QrLoginScreen confirms a PC or web client that showed a login QR code (scanned here, or pushed
 * by the server), and WebLoginScreen confirms a workbench app's web page; both tell the server to
 * cancel when the user leaves after a scan without confirming (ScanLeaveGate).
 */
package im.app.ui.pclogin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.components.ActionSheet
import im.app.ui.components.BusyMask
import im.app.ui.components.CheckCircle
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.InlineError
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.Section
import im.app.ui.components.SheetAction
import im.app.ui.components.SwitchRow
import im.app.ui.components.sectionPageColor
import im.app.ui.scan.QrLoginActions
import im.app.ui.scan.QrLoginLeaveAction
import im.app.ui.scan.ScanLeaveGate
import im.app.ui.scan.WebLoginConfirmAction
import im.app.ui.scan.WebLoginLeaveAction
import im.app.ui.scan.runWebLoginScan
import im.app.ui.scan.startScan
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.verify.VerifyHost
import im.app.ui.verify.rememberVerifyFlow
import im.app.ui.verify.showing
import im.core.model.LoginSession
import im.core.presentation.CardUi
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.QrLoginDevice
import im.data.network.WebLoginInfo
import java.time.ZoneId
import kotlinx.coroutines.launch

/** 电脑端登录管理：手机静音、自动登录、退出电脑端。 */
@Composable
fun PcLoginScreen(graph: AppGraph, account: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val flow = rememberVerifyFlow(graph, account)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle object, so polling restarts only if the owner changes, and it is
    // cancelled when this screen leaves composition.
    LaunchedEffect(lifecycle) { pcLoginPolling(lifecycle, account) }
    // The PC session or null; a null value shows the empty state below.
    val pc by account.pcLogin.pc.collectAsState()
    val serverMute by account.pcLogin.phoneMute.collectAsState()
    // Rewritten on every recomposition, so the suspended syncLiveSession reads the newest pc
    // through this same object rather than the value captured when its effect launched.
    val live = remember { mutableStateOf(pc) }
    live.value = pc
    // What the page renders; it changes only through syncLiveSession and applyAutoLogin, both of
    // which are handed this state.
    val shown = remember { mutableStateOf(pc) }
    // Relaunched, cancelling the previous run, each time the collected session changes.
    LaunchedEffect(pc) { syncLiveSession(live, shown) }
    // Kept current on every recomposition for the same reason as live: syncMute reads the server
    // value through it after suspending.
    val serverMuteState = remember { mutableStateOf(serverMute) }
    serverMuteState.value = serverMute
    // The switch's displayed value; it starts at the server's value and a tap sets it at once,
    // before the request answers.
    val mute = remember { mutableStateOf(serverMute) }
    // Numbers mute taps: two quick taps capture mine 1 and 2, so when the first request returns,
    // muteSeq already reads 2 and no longer matches it.
    val muteSeq = remember { mutableStateOf(0) }
    // Raised on every tap and handed to applyPhoneMute and syncMute; as a key of the next effect,
    // each change relaunches syncMute.
    val mutePending = remember { mutableStateOf(0) }
    // Restarts, cancelling the running syncMute, whenever the server value or the pending count
    // changes.
    LaunchedEffect(serverMute, mutePending.value) { syncMute(mutePending, serverMuteState, mute) }
    // With no PC session the auto-login switch starts off.
    val auto = remember { mutableStateOf(pc?.autoLogin ?: false) }
    // Numbers auto-login taps the way muteSeq does, but has no pending counter.
    val autoSeq = remember { mutableStateOf(0) }
    // The switch follows the shown session's flag whenever that flag changes; a null session
    // leaves the switch as it is.
    LaunchedEffect(shown.value?.autoLogin) { shown.value?.let { auto.value = it.autoLogin } }
    val confirm = remember { mutableStateOf(false) }
    // True while a sign-out is in flight; it disables the sign-out button and blocks a second
    // launch from the sheet.
    val busy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("电脑端登录", onBack)
        val session = shown.value
        // Leaving the Column lambda early skips only the page body; the sheet, busy mask and
        // VerifyHost after the Column still compose.
        if (session == null) {
            EmptyState(R.drawable.ic_computer, "电脑端未登录", "在电脑上打开西克兔，用手机扫码即可登录")
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ImIcon(R.drawable.ic_computer, colors.text, 64.dp)
                Spacer(Modifier.height(14.dp))
                Text("${CardUi.typeLabel(session.deviceType)}已登录", color = colors.text, style = ImType.head)
                // Trims the model, drops empty parts and joins the rest with " · ", so a blank
                // model leaves only the formatted login time.
                Text(
                    listOf(session.deviceModel.trim(), CardUi.time(session.loginAt, System.currentTimeMillis(), ZoneId.systemDefault()))
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    Modifier.padding(top = 6.dp),
                    color = colors.text3,
                    style = ImType.caption,
                )
            }
            Section {
                SwitchRow("手机静音", mute.value, divider = true) { want ->
                    mute.value = want
                    muteSeq.value = muteSeq.value + 1
                    mutePending.value = mutePending.value + 1
                    val mine = muteSeq.value
                    scope.launch { applyPhoneMute(account, want, mine, muteSeq, mute, mutePending) }
                }
                SwitchRow("下次在电脑上自动登录", auto.value) { want ->
                    auto.value = want
                    autoSeq.value = autoSeq.value + 1
                    val mine = autoSeq.value
                    // Gets the session captured in this composition as well as shown, so the call
                    // can tell which PC session the tap was made against.
                    scope.launch { applyAutoLogin(account, session, want, mine, autoSeq, shown, auto) }
                }
            }
            Text(
                "开启手机静音后，电脑在线时手机不再提醒新消息",
                Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                color = colors.text4,
                style = ImType.caption,
            )
            Spacer(Modifier.height(32.dp))
            SecondaryButton(
                "退出${CardUi.typeLabel(session.deviceType)}",
                { confirm.value = true },
                Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER),
                enabled = !busy.value,
            )
        }
    }
    // Closing the sheet and starting the sign-out happen in one tap handler.
    if (confirm.value) {
        ActionSheet(
            { confirm.value = false },
            listOf(
                SheetAction("退出", danger = true) {
                    confirm.value = false
                    // Reads shown at tap time instead of the composed session, so the sign-out
                    // targets whatever is displayed when the tap lands.
                    val target = shown.value
                    if (target != null && !busy.value) {
                        busy.value = true
                        // removePcSession gets the verify flow for the step-up check, and gets
                        // busy and onBack so it can end the busy state and leave.
                        scope.launch { removePcSession(flow, target, account, busy, onBack) }
                    }
                },
            ),
            title = "退出后，电脑端需要重新扫码登录",
        )
    }
    // While the verify flow is showing, the mask stays off so it does not cover the verification
    // UI.
    if (busy.value && !flow.showing()) BusyMask()
    // Composed last so the verification UI sits above the page and the mask.
    VerifyHost(flow)
}

/** 扫码（或收到推送）后确认在电脑或网页上登录。 */
@Composable
fun QrLoginScreen(account: AccountSession, api: AuthApi, code: String, onBack: () -> Unit, pushed: QrLoginDevice?) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // One gate, shared by startScan, the leave action and the confirm actions for as long as this
    // screen lives.
    val gate = remember { ScanLeaveGate() }
    // A pushed device fills the page at once; otherwise startScan fills it in.
    val device = remember { mutableStateOf(pushed) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val retryable = remember { mutableStateOf(false) }
    // Starts checked; QrLoginActions receives it.
    val autoLogin = remember { mutableStateOf(true) }
    // Runs the scan once per code; a new code relaunches it.
    LaunchedEffect(code) { startScan(pushed, account, api, code, gate, error, device) }
    // Remembered once, so it keeps the onBack from the first composition.
    val leave = remember { QrLoginLeaveAction(busy, gate, onBack, account, api, code) }
    // System back goes through the same leave action as the app bar and the cancel button.
    BackHandler { leave() }
    // Maps a failure code to its message; any code other than the three listed gets the generic
    // retry text.
    val errorText = { c: Int ->
        when (c) {
            2012 -> "二维码已过期，请在电脑上刷新后重新扫描"
            2013 -> "这个二维码已被其他人扫描，请在电脑上刷新"
            2026 -> "你所在的企业关闭了网页版登录"
            else -> "登录没有成功，请重试"
        }
    }
    val d = device.value
    // False while the device is still unknown, so the title reads as the PC version until the
    // device arrives.
    val web = d?.deviceType == "web"
    ScanConfirmPage(
        title = if (web) "登录网页版西克兔" else "登录电脑版西克兔",
        detail = d?.let { listOf(it.deviceModel, it.osVersion).filter { s -> s.isNotBlank() }.joinToString(" · ") },
        error = error.value,
        busy = busy.value,
        ready = d != null,
        confirmText = if (retryable.value) "重试" else "登录",
        onConfirm = QrLoginActions(gate, scope, busy, error, retryable, api, code, onBack, errorText, device, autoLogin),
        onLeave = leave,
    ) {
        // The auto-login choice is offered only for a known device that is not web.
        if (d != null && !web) {
            Row(
                Modifier.padding(top = 18.dp).clickable { autoLogin.value = !autoLogin.value },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CheckCircle(autoLogin.value)
                Text("下次在这台电脑上自动登录", color = colors.text3, style = ImType.caption)
            }
        }
    }
}

/** 扫工作台应用网页上的码，确认登录该网页。 */
@Composable
fun WebLoginScreen(account: AccountSession, appId: Long, code: String, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the account changes.
    val api = remember(account) { AppApi(account.graph.http, 1) }
    val gate = remember { ScanLeaveGate() }
    val appName = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<WebLoginInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val retryable = remember { mutableStateOf(false) }
    LaunchedEffect(appId, code) {
        // Launched in the account's scope rather than the effect's, so the scan keeps running
        // after the page is left and the gate still sees its answer when leaving came first.
        account.scope.launch { runWebLoginScan(account, appId, gate, api, code, appName, error, info) }
    }
    // Remembered once, capturing the first onBack, api and code.
    val leave = remember { WebLoginLeaveAction(busy, gate, onBack, account, api, appId, code) }
    BackHandler { leave() }
    val i = info.value
    ScanConfirmPage(
        title = i?.title?.ifBlank { null } ?: "登录「${appName.value.orEmpty()}」网页版",
        detail = null,
        error = error.value,
        busy = busy.value,
        ready = i != null,
        confirmText = if (retryable.value) "重试" else "确认登录",
        onConfirm = WebLoginConfirmAction(gate, scope, busy, error, retryable, api, appId, code, onBack),
        onLeave = leave,
    ) {
        // One label and value row per item the server sent; nothing is drawn before the info
        // loads.
        i?.items?.forEach { item ->
            Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                Text(item.label, Modifier.padding(end = 12.dp), color = colors.text3, style = ImType.caption)
                Text(item.value, color = colors.text, style = ImType.caption)
            }
        }
    }
}

/** 扫码登录确认页的版式：图标、标题、说明、错误、确认与取消。 */
@Composable
private fun ScanConfirmPage(
    title: String,
    detail: String?,
    error: String?,
    busy: Boolean,
    ready: Boolean,
    confirmText: String,
    onConfirm: () -> Unit,
    onLeave: () -> Unit,
    extra: @Composable () -> Unit,
) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        // An empty title; the bar's back action is the leave action.
        SecondaryAppBar("", onLeave)
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))
            ImIcon(R.drawable.ic_computer, colors.text, 72.dp)
            Spacer(Modifier.height(20.dp))
            Text(title, color = colors.text, style = ImType.head, textAlign = TextAlign.Center)
            // Both null and empty detail are hidden.
            if (!detail.isNullOrEmpty()) {
                Text(detail, Modifier.padding(top = 6.dp), color = colors.text3, style = ImType.caption)
            }
            // The caller's slot sits between the detail and the error.
            extra()
            error?.let { InlineError(it) }
            // Pushes the buttons to the bottom of the page.
            Spacer(Modifier.weight(1f))
            // While busy the label changes to progress text; the button stays disabled until the
            // page is ready and while busy.
            PrimaryButton(
                if (busy) "正在登录…" else confirmText,
                onConfirm,
                Modifier.fillMaxWidth(),
                enabled = ready && !busy,
            )
            Spacer(Modifier.height(12.dp))
            // Disabled while a confirm is in flight.
            SecondaryButton("取消登录", onLeave, Modifier.fillMaxWidth(), enabled = !busy)
            Spacer(Modifier.height(40.dp))
        }
    }
}
