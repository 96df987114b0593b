/*
 * Gates the app behind agreement to the user agreement and privacy policy, and also provides a
 * tappable retry row. The consent screen keeps two saved flags: the URL being previewed and
 * whether the user has declined once. A link tap sets the URL, which swaps the whole screen for an
 * in-app web preview until it is dismissed. Otherwise one of two dialogs is shown, and only the
 * agree button calls back out.
 */
package im.app

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import im.app.ui.components.WatermarkLayer
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.scan.WebPreviewScreen

// 1. 同意协议（公开入口） ----------------------------------------------------
@Composable
fun PrivacyConsentScreen(onAgree: () -> Unit) {
    // 用户协议 / 隐私政策地址。
    // 点击文内链接：整屏切到 App 内置 WebView 预览该页面。
    val userAgreementUrl = "https://legal.example/agreement.html"
    val privacyPolicyUrl = "https://legal.example/privacy.html"

    // UI 状态用 rememberSaveable，配置变更（如旋屏）后仍保留。
    val activity = LocalContext.current as? Activity
    // Saved across recreation, so a rotation during a preview reopens the same page instead of the
    // dialog.
    var showUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept apart from showUrl, so closing a preview returns to whichever dialog was open before.
    var showDisagree by rememberSaveable { mutableStateOf(false) }

    // 背景 + 水印层
    Box(modifier = Modifier.fillMaxSize().background(LocalImColors.current.ground, RectangleShape)) {
        // The background and watermark are emitted before the early return below, so they stay
        // under the web preview as well.
        WatermarkLayer("云雀")
    }

    // 非空时整屏换成 WebPreviewScreen。
    showUrl?.let { url ->
        run {
            val dismiss = { showUrl = null }
            // Returns from the composable early, so no dialog is composed while a page is
            // previewed; dismiss clears only showUrl.
            return@PrivacyConsentScreen WebPreviewScreen(url, dismiss)
        }
    }

    // The first dialog shows the full notice; declining only switches to the second dialog, and
    // onAgree is the only way forward.
    if (!showDisagree) {
        val onLink = { url: String -> showUrl = url }
        // 文内链接用主题 link 色。
        val linkSpan = LocalImColors.current.let { c ->
            TextLinkStyles(
                style = SpanStyle(color = c.link),
            )
        }
        val message = buildAnnotatedString {
            append("欢迎使用云雀！在使用前，请你仔细阅读")
            link("《用户协议》", userAgreementUrl, linkSpan, onLink)
            append("和")
            link("《隐私政策》", privacyPolicyUrl, linkSpan, onLink)
            append("，了解我们如何收集、使用和保护你的个人信息。\n\n")
            append("为了提供消息、通话、位置等功能，我们会在你使用对应功能时才申请相机、麦克风、照片、位置、通讯录、通知等权限，你可以拒绝，也可以随时在系统设置里关闭。\n\n")
            append("点「同意」即表示你已阅读并同意上述协议。")
        }
        ConsentDialog(
            "用户协议与隐私政策",
            message,
            "不同意",
            { showDisagree = true },
            "同意",
            onAgree,
        )
    } else {
        // Same link handling as the first dialog, so the agreement pages can still be opened from
        // the second one.
        val onLink = { url: String -> showUrl = url }
        val linkSpan = LocalImColors.current.let { c ->
            TextLinkStyles(
                style = SpanStyle(color = c.link),
            )
        }
        val message = buildAnnotatedString {
            append("需要你同意")
            link("《用户协议》", userAgreementUrl, linkSpan, onLink)
            append("和")
            link("《隐私政策》", privacyPolicyUrl, linkSpan, onLink)
            append("后才能使用云雀。如果你仍不同意，将退出应用。")
        }
        // Exit calls finishAffinity on the Activity; if the context was not an Activity, the
        // button does nothing. The other button just clears the flag to show the first dialog
        // again.
        ConsentDialog(
            "温馨提示",
            message,
            "退出应用",
            { activity?.finishAffinity() },
            "再看看",
            { showDisagree = false },
        )
    }
}

// 2. 内置组件 -----------------------------------------------------------------

/**
 * 加载失败提示行，点击整行触发 [onRetry]。
 */
@Composable
fun RetryLine(
    modifier: Modifier,
    onRetry: () -> Unit,
) {
    // The whole row is the click target, and the caller's modifier sets its size and placement.
    Box(
        modifier = modifier.clickable(onClick = onRetry),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "加载失败 · 点击重试",
            style = ImType.caption,
            color = LocalImColors.current.text3,
        )
    }
}
