/*
 * The login steps that follow the code step: the enterprise invite step (cards from
 * InviteSectionContent, a reject confirm, the certificate page for invites that need one) and the
 * sign-up step for an unregistered number, plus the captcha overlay that GroupQr.send asks through
 * CaptchaPrompter. Server failures come back through inviteStepRunBody / submitSignup as messages;
 * a step ends through onExit with the message the login page then shows.
 */
package im.app.ui.login

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import im.app.AppGraph
import im.app.ui.components.AskDialog
import im.app.ui.components.CheckCircle
import im.app.ui.components.FieldLabel
import im.app.ui.components.ImTextField
import im.app.ui.components.InlineError
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.ScrimDialog
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.Spinner
import im.app.ui.components.Toasts
import im.app.ui.components.sectionPageColor
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.InvitePending
import im.core.model.InviteSummary
import im.core.presentation.CaptchaResult
import im.core.presentation.InviteOutcome
import im.core.presentation.TimeFormatter
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 企业邀请步骤：验证码登录时号码有待处理的邀请。接受成功即登录；邀请都处理完或失效时 [onExit] 回登录页。
 */
@Composable
fun InviteStep(graph: AppGraph, pending: InvitePending, onExit: (String?) -> Unit, onSuccess: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // Only InviteSummary entries from pending.invites are kept. inviteStepApply later replaces
    // this list with the one that comes back after a failure.
    val invites = remember { mutableStateOf(pending.invites.filterIsInstance<InviteSummary>()) }
    // Holds the inviteId of the invite whose action is running, or null when none is.
    val busy = remember { mutableStateOf<Long?>(null) }
    val rejecting = remember { mutableStateOf<InviteSummary?>(null) }
    // While set, the cert page replaces this whole step.
    val certFor = remember { mutableStateOf<InviteSummary?>(null) }
    val formatter = remember { TimeFormatter(ZoneId.systemDefault()) }
    // The time is read on each recomposition and nothing ticks it; it changes only when something
    // else recomposes the step.
    val now = System.currentTimeMillis()
    val target = certFor.value
    // Returning early also skips this step's BackHandler and reject dialog. The cert page's first
    // callback clears certFor to bring the list back.
    if (target != null) {
        InviteCertPage(graph, pending, target, { certFor.value = null }, onExit, onSuccess)
        return
    }
    // Back leaves the step without a message.
    BackHandler { onExit(null) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("企业邀请", { onExit(null) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(
                "你的手机号收到了以下邀请，接受后即可登录",
                Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                color = colors.text3,
                style = ImType.caption,
            )
            // Each invite gets its own Section. InviteSectionContent returns content that is
            // invoked with the section's scope, and it receives the states that reject, accept and
            // cert actions change.
            invites.value.forEach { invite ->
                Section {
                    InviteSectionContent(
                        invite, colors, formatter, now, scope, graph, invites, onExit, pending, busy, rejecting, certFor,
                    )(this)
                }
            }
        }
    }
    // Confirming closes the dialog before running InviteActionLambda, so the dialog does not stay
    // up while the action runs; cancelling only closes it.
    rejecting.value?.let { invite ->
        AskDialog(
            "拒绝邀请",
            "拒绝后将不能通过这份邀请加入「${invite.tenantName}」。",
            "拒绝",
            {
                rejecting.value = null
                InviteActionLambda(invite, graph, pending, invites, onExit, certFor, scope, busy).invoke()
            },
            { rejecting.value = null },
            danger = true,
        )
    }
}

/** 跑一个邀请操作：标记忙，在 [scope] 里执行，失败按 [inviteStepRunBody] 处理。 */
internal fun inviteStepRun(
    scope: CoroutineScope,
    busy: MutableState<Long?>,
    graph: AppGraph,
    invites: MutableState<List<InviteSummary>>,
    onExit: (String?) -> Unit,
    certFor: MutableState<InviteSummary?>,
    invite: InviteSummary,
    block: suspend () -> Unit,
    onSuccess: () -> Unit,
) {
    // The invite's id is marked busy before the coroutine starts, so the card can show progress in
    // the same frame. inviteStepRunBody receives busy along with the other states.
    busy.value = invite.inviteId
    scope.launch { inviteStepRunBody(block, onSuccess, graph, invite, invites, onExit, certFor, busy) }
}

/** 按失败后的去处更新邀请列表，或回登录页。 */
internal fun inviteStepApply(
    onExit: (String?) -> Unit,
    invites: MutableState<List<InviteSummary>>,
    certFor: MutableState<InviteSummary?>,
    outcome: InviteOutcome,
) {
    // Each failure outcome leads to exactly one of these: leave with its toast, stay with a fresh
    // list, or stay and open a certificate page.
    when (outcome) {
        is InviteOutcome.BackToLogin -> onExit(outcome.toast)
        is InviteOutcome.Stay -> {
            invites.value = outcome.invites
            // A certificate page of an invite that is gone closes with it.
            if (certFor.value?.let { c -> outcome.invites.none { it.inviteId == c.inviteId } } == true) certFor.value = null
            // A toast is shown only when the Stay outcome carries one.
            outcome.toast?.let { Toasts.show(it) }
        }
        is InviteOutcome.OpenCert -> {
            invites.value = outcome.invites
            // The certificate target is looked up in the new list by id. If the id is absent,
            // certFor becomes null and the list shows.
            certFor.value = outcome.invites.firstOrNull { it.inviteId == outcome.inviteId }
        }
    }
}

/**
 * 注册步骤：未注册的号码验证后填名字（密码可不设）。[onBack] 回验证码前，[onExit] 带着提示回登录页。
 */
@Composable
fun SignupStep(graph: AppGraph, ticket: String, onBack: () -> Unit, onExit: (String?) -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Agreement is required twice: the button is enabled only when it is set, and submitSignupStep
    // checks it again.
    val agreed = remember { mutableStateOf(false) }
    val openUrl = remember { mutableStateOf<String?>(null) }
    // Back calls onBack; LoginScreen then clears the ticket, which brings back the code step.
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize()) {
        SecondaryAppBar("注册", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp)) {
            Spacer(Modifier.height(24.dp))
            Text("完善资料", color = colors.text, style = ImType.display)
            Spacer(Modifier.height(32.dp))
            FieldLabel("名字")
            ImTextField(
                name.value,
                {
                    // Editing either field clears the last error.
                    name.value = it
                    error.value = null
                },
                Modifier.padding(top = 8.dp),
                placeholder = "你的真实姓名",
            )
            Spacer(Modifier.height(18.dp))
            FieldLabel("密码（选填）")
            ImTextField(
                password.value,
                {
                    password.value = it
                    error.value = null
                },
                Modifier.padding(top = 8.dp),
                placeholder = "至少 8 位，包含字母和数字",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
            )
            error.value?.let { InlineError(it) }
            Spacer(Modifier.height(18.dp))
            // The whole row toggles agreement.
            Row(
                Modifier.fillMaxWidth().clickable { agreed.value = !agreed.value },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CheckCircle(agreed.value)
                val linkStyle = TextLinkStyles(style = SpanStyle(color = colors.link))
                Text(
                    buildAnnotatedString {
                        append("我已阅读并同意")
                        // Each link gives openUrl to SignupScreenLambda3 with its own index: 0 for
                        // the agreement and 1 for the privacy policy.
                        withLink(LinkAnnotation.Clickable("agreement", linkStyle, SignupScreenLambda3(openUrl, 0))) { append("《用户协议》") }
                        append("和")
                        withLink(LinkAnnotation.Clickable("privacy", linkStyle, SignupScreenLambda3(openUrl, 1))) { append("《隐私政策》") }
                    },
                    color = colors.text3,
                    style = ImType.caption,
                )
            }
            Spacer(Modifier.height(22.dp))
            // A password is optional; a non-blank name and agreement are enough to enable the
            // button, which stays disabled while a submit runs.
            PrimaryButton(
                if (busy.value) "正在注册…" else "注册并登录",
                SignupScreenLambda1(scope, name, password, error, busy, agreed, graph, ticket, onExit),
                Modifier.fillMaxWidth(),
                enabled = !busy.value && name.value.isNotBlank() && agreed.value,
            )
        }
    }
    // The legal page shows while openUrl is set, and closing it clears the state.
    openUrl.value?.let { u -> LegalPage(u) { openUrl.value = null } }
}

/** 注册提交：须已同意协议；标记忙后在 [scope] 里提交。 */
internal fun submitSignupStep(
    scope: CoroutineScope,
    name: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    graph: AppGraph,
    ticket: String,
    onExit: (String?) -> Unit,
) {
    // The checks are repeated here, so a second tap or a call while agreement is off does nothing.
    if (busy.value || !agreed.value) return
    // busy is set before launching, so the button disables right away and a second submit is
    // refused by the guard above.
    busy.value = true
    error.value = null
    scope.launch { submitSignup(graph, ticket, onExit, name, password, error, busy) }
}

/** 协议页：整屏对话框里的网页，左上角返回。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun LegalPage(url: String, onClose: () -> Unit) {
    // usePlatformDefaultWidth false lets the dialog use the full width, and decorFitsSystemWindows
    // false lets it draw under the system bars.
    androidx.compose.ui.window.Dialog(
        onClose,
        androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().background(LocalImColors.current.surface)) {
            SecondaryAppBar("", onClose)
            // loadUrl is called only in the factory, which runs once when the view is created; the
            // page loads once for each time the dialog opens.
            AndroidView(
                factory = { ctx -> WebView(ctx).apply { loadUrl(url) } },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
