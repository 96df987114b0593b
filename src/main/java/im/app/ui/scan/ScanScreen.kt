/*
 * The scan page: the camera (or a picked photo) reads one code through ScanOverlay, and
 * handleScanResult routes it: a person's code to their profile, a group code to joining it, a
 * login code to approving that login, an app code to the app, a link to the web page, and plain
 * text to a dialog that can copy it.
 */
package im.app.ui.scan

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.AskDialog
import im.app.ui.components.BusyMask
import im.app.ui.components.EmptyState
import im.app.ui.container.ScanOverlay
import im.app.ui.container.ScanRequest

/**
 * [loginHost] is the host whose links count as app codes; [openRoute] opens the page a code leads
 * to, [openMigrate] starts a migration from its code, [onBack] leaves the scan page.
 */
@Composable
fun ScanScreen(session: AccountSession, loginHost: String, onBack: () -> Unit, openMigrate: (String) -> Unit, openRoute: (String) -> Unit) {
    val context = LocalContext.current
    val request = remember { ScanRequest(listOf("qr")) }
    val resolving = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf<String?>(null) }
    val noApp = remember { mutableStateOf(false) }
    val denied = remember { mutableStateOf(false) }
    LaunchedEffect(request) {
        handleScanResult(
            request, loginHost,
            openProfile = { uid -> openRoute("profile/$uid") },
            resolvePerson = { uid, code -> session.resolvePersonQr(uid, code.orEmpty()) },
            onBack = onBack,
            openWeb = { url -> openRoute("web?url=" + Uri.encode(url)) },
            openLogin = { code -> openRoute("qr-login/$code") },
            openWebLogin = { appId, code -> openRoute("web-login/$appId/$code") },
            appVisible = { appId -> session.apps.ensureVisible(appId) != null },
            openApp = { appId, path -> openRoute("app/$appId?path=" + Uri.encode(path.orEmpty())) },
            openGroup = { code -> openRoute("group-join/$code") },
            openMigrate = openMigrate,
            resolving = resolving,
            text = text,
            noApp = noApp,
            denied = denied,
        )
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (denied.value) {
            EmptyState(R.drawable.ic_photo_camera, "需要相机权限才能扫一扫", actionLabel = "返回", onAction = onBack)
        } else if (!request.result.isCompleted) {
            ScanOverlay(request, canRead = true, dismiss = onBack)
        }
    }
    text.value?.let { scanned ->
        AskDialog("扫描结果", scanned, "复制", {
            // Copies the text under the clip label "scan", then leaves the page.
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("scan", scanned))
            onBack()
        }, onBack)
    }
    if (noApp.value) AskDialog(null, "你暂时不能使用这个应用", "知道了", onBack, onBack, cancel = null)
    if (resolving.value) BusyMask()
}
