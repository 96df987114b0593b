/*
 * The sign-in screen shown while no account is open (and, with adding set, while a second account
 * is added). It holds the state the steps share: the mode, the phone, the code sent to which
 * number and when, and a pending invite or sign-up ticket. One step shows at a time: the invite
 * step, the sign-up step, the code step, or the entry step; the captcha overlay sits above all of
 * them. A successful sign-in ends in AppGraph.signedIn, which changes AppGraph.auth, so the screen
 * itself never navigates away.
 */
package im.app.ui.login

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import im.app.AppGraph
import im.app.ui.components.FieldLabel
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.app.ui.components.InlineError
import im.app.ui.components.Toasts
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.migrate.LoginMigrateScreen
import im.core.model.ApiException
import im.core.model.CaptchaTicket
import im.core.model.ImLog
import im.core.model.InvitePending
import im.core.presentation.CardUi
import im.core.presentation.GroupQr
import im.core.presentation.LoginMode
import im.core.presentation.OrgTree
import im.core.presentation.ResendTimer
import im.core.presentation.SmsSendOutcome
import im.data.network.AuthConfig
import im.data.network.SmsCodeResp
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录页。[adding] 为真时是「添加账号」：号码不预填，返回键回到当前账号（[onBack]）。
 */
@Composable
fun LoginScreen(graph: AppGraph, adding: Boolean = false, onBack: () -> Unit = {}) {
    val prompter = remember { CaptchaPrompter() }
    // The config is fetched once; LoginScreenSendCode fetches it itself when it has not come yet.
    val configState = remember { mutableStateOf<AuthConfig?>(null) }
    // The config request runs once when the screen enters composition. Until it returns,
    // configState stays null, so signupHint below evaluates to false and the sign-up hint stays
    // hidden.
    LaunchedEffect(Unit) { configState.value = graph.authConfig() }
    @Suppress("UNCHECKED_CAST")
    val phoneState = remember { LoginScreenLambda14(0, graph, adding).invoke() as MutableState<String> }
    // The mode starts at SMS, and onSwitch toggles it between SMS and PASSWORD; no other code here
    // changes it.
    var mode by remember { mutableStateOf(LoginMode.SMS) }
    // The number the last code went to, the number the code step shows, when and how long to wait.
    val sentTo = remember { mutableStateOf("") }
    val codeFor = remember { mutableStateOf("") }
    val sentAt = remember { mutableLongStateOf(0L) }
    // The wait is 60 seconds until a send reports its own retryAfter, either through onSent from
    // the entry step or through onResent from the code step.
    val retryAfter = remember { mutableIntStateOf(60) }
    // Setting this to true shows SmsCodeStep, but only when no migration, invite or sign-up ticket
    // is active, because those come first in the when below.
    val codeStep = remember { mutableStateOf(false) }
    // LoginStateUpdater is given the five code-related states. EntryStep's onCodeSent calls it
    // only for a Sent outcome, passing the number without spaces, the current time and the
    // server's retryAfter.
    val onSent = remember { LoginStateUpdater(sentTo, codeFor, sentAt, retryAfter, codeStep) }
    val invite = remember { mutableStateOf<InvitePending?>(null) }
    val signupTicket = remember { mutableStateOf<String?>(null) }
    var migrating by remember { mutableStateOf(false) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    // Each value from logoutNotice replaces the notice; when that value is null, the current
    // dbRebuiltNotice value is shown instead. The collection lasts as long as the screen.
    LaunchedEffect(Unit) { graph.logoutNotice.collect { noticeState.value = it ?: graph.dbRebuiltNotice.value } }
    // The timer is rebuilt on every recomposition from sentAt and retryAfter, so a resend that
    // changes either of them is seen at once.
    val timer = ResendTimer(sentAt.longValue, retryAfter.intValue)
    // Ticks while a countdown runs, so the entry step's "输入验证码" turns back into "获取验证码".
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on sentAt, so every new send restarts the loop. Because it is a
    // do/while, now updates at least once, and then every 500 ms while seconds remain; with
    // retryAfter 60 that is about 120 ticks before it stops.
    LaunchedEffect(sentAt.longValue) {
        do {
            now = System.currentTimeMillis()
            delay(500L)
        } while (timer.remainingSeconds(now) > 0)
    }
    // It is remembered once with configState rather than its value, so a config that arrives later
    // can still be read when a code is sent.
    val sendCode = remember { LoginScreenSendCode(graph, prompter, configState) }

    // Back is taken over only while adding an account and only on the entry step. The code, invite
    // and sign-up steps register their own BackHandler, and when not adding, the system handles
    // back as usual.
    BackHandler(enabled = adding && !codeStep.value && invite.value == null && signupTicket.value == null) { onBack() }

    Box(Modifier.fillMaxSize().background(LocalImColors.current.surface)) {
        // The invite and ticket are read into locals so that the non-null checks in the when below
        // smart-cast them.
        val pending = invite.value
        val ticket = signupTicket.value
        // The order of branches decides which step wins. An invite or a ticket set from the code
        // step covers it while codeStep stays true. So InviteStep's onSuccess and SignupStep's
        // onBack fall back to the code step, while their onExit paths also clear codeStep and land
        // on the entry step with the message. The entry step counts as waiting only when the
        // number shown equals sentTo and seconds remain; its primary action then opens the code
        // step for sentTo instead of sending again.
        when {
            migrating -> LoginMigrateScreen(graph) { migrating = false }
            pending != null -> InviteStep(graph, pending, { message ->
                invite.value = null
                codeStep.value = false
                noticeState.value = message
            }) { invite.value = null }
            ticket != null -> SignupStep(graph, ticket, { signupTicket.value = null }) { message ->
                signupTicket.value = null
                codeStep.value = false
                noticeState.value = message
            }
            // codeFor is fixed when the step opens, so editing phoneState later does not change
            // the number being verified. onResent moves sentAt, which also restarts the tick loop
            // above.
            codeStep.value -> SmsCodeStep(
                graph, codeFor.value, timer, sendCode,
                { at, seconds ->
                    sentAt.longValue = at
                    retryAfter.intValue = seconds
                },
                { codeStep.value = false },
                { invite.value = it },
                { signupTicket.value = it },
            )
            else -> EntryStep(
                graph, mode, phoneState.value, { phoneState.value = CardUi.phoneInput(it) }, adding, noticeState,
                waiting = sentTo.value == phoneState.value && timer.remainingSeconds(now) > 0,
                onEnterCode = {
                    codeFor.value = sentTo.value
                    codeStep.value = true
                },
                sendCode = { phone -> sendCode(phone.replace(" ", "")) },
                onCodeSent = { _, digits, outcome ->
                    if (outcome is SmsSendOutcome.Sent) onSent(digits, System.currentTimeMillis(), outcome.retryAfter)
                },
                onSwitch = { mode = if (mode == LoginMode.SMS) LoginMode.PASSWORD else LoginMode.SMS },
                onMigrate = { migrating = true },
                signupHint = configState.value?.signup?.let { it != "off" } == true,
            )
        }
        // The overlay is composed last in the Box, so it draws above whichever step is showing.
        CaptchaOverlay(prompter)
    }
}

/** 入口步骤：手机号、密码或验证码方式，主按钮与切换链接；界面见 [EntryStepLambda]。 */
@Composable
internal fun EntryStep(
    graph: AppGraph,
    mode: LoginMode,
    phone: String,
    onPhone: (String) -> Unit,
    adding: Boolean,
    noticeState: MutableState<String?>,
    waiting: Boolean,
    onEnterCode: () -> Unit,
    sendCode: suspend (String) -> SmsSendOutcome,
    onCodeSent: (String, String, SmsSendOutcome) -> Unit,
    onSwitch: () -> Unit,
    onMigrate: () -> Unit,
    signupHint: Boolean,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val window = LocalWindowInfo.current
    val phoneFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    // This flag goes to EntryStepLambda together with the other states; it is not read anywhere in
    // this function.
    val readingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val passwordState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val showPasswordState = remember { mutableStateOf(false) }
    val forgotState = remember { mutableStateOf(false) }
    // The effect is keyed on Unit, so it runs once, with the phone and mode as they were when the
    // step appeared; later edits or mode switches do not rerun it.
    LaunchedEffect(Unit) { LoginEntryFocusEffect(phone, phoneFocus, mode, passwordFocus, window, passwordState).invoke() }
    // The effect restarts on every change of forgotState, but LoginForgotHint runs only when the
    // flag has just become true.
    LaunchedEffect(forgotState.value) { if (forgotState.value) LoginForgotHint(forgotState).invoke() }
    // In SMS mode a valid phone is enough; in PASSWORD mode the password must also be non-empty.
    // Any running submit blocks both modes.
    val canSubmit = !busyState.value && CardUi.isPhoneValid(phone) &&
        (mode == LoginMode.SMS || passwordState.value.isNotEmpty())
    // The code request reports its errors here and comes back as Cancelled, so the step stays.
    val send: suspend (String) -> SmsSendOutcome = { p ->
        try {
            sendCode(p)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorState.value = loginFailure(graph, e, LoginMode.SMS)
            SmsSendOutcome.Cancelled
        }
    }
    // The onCodeSent wrapper shows a Failed outcome's message inline before passing every outcome
    // upward. A Cancelled outcome passes through without a new message, because send has already
    // set one.
    val body = EntryStepLambda(
        readingState, adding, colors, phone, mode, phoneFocus, onPhone, errorState, canSubmit, waiting,
        onEnterCode, scope, graph, send, { typed, digits, outcome ->
            if (outcome is SmsSendOutcome.Failed) errorState.value = outcome.message
            onCodeSent(typed, digits, outcome)
        }, keyboard, passwordState, passwordFocus, signupHint, noticeState, busyState, showPasswordState,
        forgotState, onSwitch, onMigrate,
    )
    // BoxWithConstraints lets the body read the available size through its scope.
    BoxWithConstraints(Modifier.fillMaxSize()) { body(this) }
}

/**
 * 提交入口步骤：与 [EntryStepLambda] 里的 submit 相同，给键盘动作用（[LoginSubmitAction]）。
 */
internal fun entryStepPrimary(
    enabled: Boolean,
    waiting: Boolean,
    onEnterCode: () -> Unit,
    mode: LoginMode,
    keyboard: SoftwareKeyboardController?,
    phone: String,
    sendCode: suspend (String) -> SmsSendOutcome,
    onCodeSent: (String, String, SmsSendOutcome) -> Unit,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    graph: AppGraph,
    passwordState: MutableState<String>,
) {
    // A disabled action returns before anything changes, so a keyboard action cannot bypass
    // canSubmit.
    if (!enabled) return
    // The previous error is cleared before any of the three paths, so a stale message never stays
    // next to a new attempt.
    errorState.value = null
    // While a code for this number is still counting down, no new code is requested; the action
    // only opens the code step.
    if (waiting) {
        onEnterCode()
    } else if (mode == LoginMode.PASSWORD) {
        // The keyboard is hidden only on the password path.
        keyboard?.hide()
        scope.launch {
            // busyState is set inside the coroutine and is handed to LoginSubmitTask along with
            // errorState. The password is read only when the login lambda runs.
            busyState.value = true
            LoginSubmitTask({ graph.login(phone, passwordState.value) }, graph, mode, errorState, busyState).invoke()
        }
    } else {
        // sendCode receives the phone as typed, while onCodeSent gets both the typed form and a
        // copy with spaces removed. The finally block clears busy even when sending throws or is
        // cancelled.
        scope.launch {
            busyState.value = true
            try {
                onCodeSent(phone, phone.replace(" ", ""), sendCode(phone))
            } finally {
                busyState.value = false
            }
        }
    }
}

/** 登录类接口失败的文案；读不懂的回复记一笔并检查客户端是否过旧。 */
internal suspend fun loginFailure(graph: AppGraph, e: Exception, mode: LoginMode): String {
    // Server errors are worded from their code, the mode and any retry wait the server gave.
    if (e is ApiException) return CardUi.message(e.code, mode, e.retryAfterSeconds)
    // Anything that is neither an ApiException nor an IOException counts as an unreadable reply:
    // it is logged as a warning and triggers a staleness check with 0L.
    if (e !is IOException) {
        ImLog.sink.log('W', "Login", "unreadable login reply", e)
        graph.updater.checkIfStale(0L)
    }
    // The remaining cases get generic text; the flag separates network failures (IOException) from
    // the other cases.
    return OrgTree.error(null, e is IOException)
}

/** 发短信验证码的请求：带上人机验证票据（可能没有）。 */
internal fun sendCodeRequest(graph: AppGraph, phone: String): suspend (CaptchaTicket?) -> SmsCodeResp = { ticket ->
    SmsCodeResp(graph.authApi.sendSmsCode(phone, ticket))
}

/** 输验证码：六个格子盖在一个看不见的输入框上；输满六位就提交。 */
@Composable
internal fun SmsCodeStep(
    graph: AppGraph,
    phone: String,
    timer: ResendTimer,
    sendCode: suspend (String) -> SmsSendOutcome,
    onResent: (Long, Int) -> Unit,
    onBack: () -> Unit,
    onInvite: (InvitePending?) -> Unit,
    onSignup: (String) -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val code = remember { mutableStateOf("") }
    // busy is set once six digits go to the server. It freezes input and disables resend until
    // submitSmsCode, which receives this state, is done.
    val busy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The step keeps its own clock, separate from LoginScreen's, and SmsCodeStepTimer ticks it;
    // the countdown below is measured against this clock.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { SmsCodeStepTimer(focus, now).invoke(this) }
    // Back always returns to the entry step while this step shows; LoginScreen's handler is
    // disabled at this point because codeStep is true.
    BackHandler { onBack() }
    // The box row is remembered per colour set, so a theme change rebuilds it with the new
    // colours.
    val boxes = remember(colors) { SmsCodeStepLambda(code, colors, busy, error, 0) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            IconButton48(com.jk.im.R.drawable.ic_arrow_back, onClick = onBack)
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 26.dp)) {
            Spacer(Modifier.height(24.dp))
            Text("输入验证码", color = colors.text, style = ImType.display)
            Spacer(Modifier.height(10.dp))
            // PhoneGroups.filter is applied to the bare digits only to get grouped display text;
            // the stored phone keeps its form.
            Text("验证码已发送至 +86 ${PhoneGroups.filter(androidx.compose.ui.text.AnnotatedString(phone)).text}", color = colors.text3, style = ImType.caption)
            Spacer(Modifier.height(36.dp))
            Box {
                // The real field has transparent text and cursor and fills the Box through
                // matchParentSize, so the boxes composed after it set the size and draw on top.
                // Input is reduced to digits and cut to six: pasting "12-34-56-7" gives "123456"
                // and submits at once.
                BasicTextField(
                    value = code.value,
                    onValueChange = { input ->
                        if (busy.value) return@BasicTextField
                        code.value = input.filter { it in '0'..'9' }.take(6)
                        error.value = null
                        if (code.value.length == 6) {
                            // busy is set before the launch, so any input arriving while the check
                            // runs is dropped by the guard at the top of onValueChange.
                            busy.value = true
                            scope.launch { submitSmsCode(graph, phone, code.value, onInvite, onSignup, error, code, busy) }
                        }
                    },
                    modifier = Modifier.matchParentSize().focusRequester(focus),
                    textStyle = ImType.input.copy(color = androidx.compose.ui.graphics.Color.Transparent),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    cursorBrush = SolidColor(androidx.compose.ui.graphics.Color.Transparent),
                    singleLine = true,
                )
                // The boxes sit above the field and would take taps, so tapping them requests
                // focus for the hidden field to bring up the keyboard.
                Box(Modifier.clickable { focus.requestFocus() }) { boxes(null) }
            }
            error.value?.let { InlineError(it) }
            Spacer(Modifier.height(18.dp))
            // The countdown uses the timer from LoginScreen, so a resend that moves sentAt there
            // shows a new wait here.
            val left = timer.remainingSeconds(now.longValue)
            if (left > 0) {
                Text("$left 秒后可重新发送", color = colors.text4, style = ImType.caption)
            } else {
                Text(
                    if (sending.value) "发送中…" else "重新发送",
                    Modifier.clickable(enabled = !sending.value && !busy.value) {
                        sending.value = true
                        error.value = null
                        // sendSmsCode gets onResent, which lets it report a new send time and wait
                        // back to LoginScreen, along with the code, error and sending states.
                        scope.launch { sendSmsCode(sendCode, phone, onResent, code, error, graph, sending) }
                    },
                    color = colors.link,
                    style = ImType.caption,
                )
            }
        }
    }
}

/** 入口步骤的输入框：浅底圆角，右侧一个可点的图标，错误时描红。 */
@Composable
internal fun InputBox(
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    visualTransformation: VisualTransformation,
    @DrawableRes trailingIcon: Int?,
    onImeAction: () -> Unit,
    invalid: Boolean,
    placeholder: String,
    imeAction: ImeAction,
    onTrailingClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(ImRadius.ctrl)
    // Every IME action, whatever imeAction is set, calls onImeAction. The red border is added only
    // when invalid is true and uses the same shape as the clip.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().padding(top = 8.dp),
        textStyle = ImType.input.copy(color = colors.text),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        visualTransformation = visualTransformation,
        singleLine = true,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(shape).background(colors.fillQuiet)
                    .then(if (invalid) Modifier.border(1.dp, colors.danger, shape) else Modifier)
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder and the inner field share one Box, so the placeholder shows
                // under the field only while the value is empty.
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(placeholder, color = colors.text5, style = ImType.input)
                    inner()
                }
                // With an icon there is a 44 dp tap target at the end; without one, a 14 dp spacer
                // balances the start padding.
                if (trailingIcon != null) {
                    Box(
                        Modifier.size(44.dp).clickable(onClick = onTrailingClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        ImIcon(trailingIcon, colors.text4, 18.dp)
                    }
                } else {
                    Spacer(Modifier.width(14.dp))
                }
            }
        },
    )
}

/** 品牌标志：一个墨色圆角方块里的「兔」。 */
@Composable
internal fun BrandMark() {
    val colors = LocalImColors.current
    Box(
        Modifier.size(56.dp).clip(RoundedCornerShape(ImRadius.card)).background(colors.ink),
        contentAlignment = Alignment.Center,
    ) {
        Text("兔", color = colors.onInk, style = ImType.title)
    }
}

/**
 * 页底的协议说明，两个链接打开协议页；打开期间 [onReading] 收到 true，关掉后收到 false。
 */
@Composable
internal fun AgreementLine(onReading: (Boolean) -> Unit) {
    val colors = LocalImColors.current
    // A non-null url keeps LegalPage open; null closes it.
    var url by remember { mutableStateOf<String?>(null) }
    // Opening a link sets the url and reports true, which the close callback below balances with
    // false.
    val open = { u: String ->
        url = u
        onReading(true)
    }
    val linkStyle = TextLinkStyles(style = SpanStyle(color = colors.link))
    val text = buildAnnotatedString {
        append("登录即表示你已阅读并同意")
        // Each link gives open to LoginLegalLinkListener with its own index: 0 for the agreement
        // and 1 for the privacy policy.
        withLink(LinkAnnotation.Clickable("agreement", linkStyle, LoginLegalLinkListener(open, 0))) { append("《用户协议》") }
        append("和")
        withLink(LinkAnnotation.Clickable("privacy", linkStyle, LoginLegalLinkListener(open, 1))) { append("《隐私政策》") }
    }
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 20.dp),
        color = colors.text4,
        style = ImType.meta.copy(textAlign = androidx.compose.ui.text.style.TextAlign.Center),
    )
    // The page stays while url is set; closing clears it and reports false, so onReading ends each
    // open with the matching false.
    url?.let { u ->
        LegalPage(u) {
            url = null
            onReading(false)
        }
    }
}
