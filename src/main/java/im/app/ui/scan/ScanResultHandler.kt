/*
 * Awaits one scan result and routes it to exactly one action: either a callback, or one of the
 * MutableState flags the caller observes (resolving, text, noApp, denied). The scanned text is
 * classified by GroupQr.of against loginHost, and each ScanTarget kind maps to its own callback.
 */
package im.app.ui.scan

import androidx.compose.runtime.MutableState

import im.app.ui.components.Toasts
import im.app.ui.container.ScanRequest
import im.app.ui.container.ScanResult
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.GroupQr
import im.core.presentation.ScanTarget

import java.util.concurrent.CancellationException

/**
 * 扫码结果处置：Code → 按 [ScanTarget] 分流；PermissionDenied → 停页显示权限提示；
 * Cancelled / 空 → 返回。带 code 的个人码先解析再开资料，解析失败时提示并返回。
 */
suspend fun handleScanResult(request: ScanRequest, loginHost: String, openProfile: (Long) -> Unit, resolvePerson: suspend (Long, String?) -> Unit, onBack: () -> Unit, openWeb: (String) -> Unit, openLogin: (String) -> Unit, openWebLogin: (Long, String) -> Unit, appVisible: suspend (Long) -> Boolean, openApp: (Long, String?) -> Unit, openGroup: (String) -> Unit, openMigrate: (String) -> Unit, resolving: MutableState<Boolean>, text: MutableState<String?>, noApp: MutableState<Boolean>, denied: MutableState<Boolean>) {
    // Suspends until the scan request completes.
    val result = request.result.await()
    if (result !is ScanResult.Code) {
        // A permission denial only raises denied and keeps the screen open; onBack is not called.
        if (result == ScanResult.PermissionDenied) {
            denied.value = true
            return
        }
        // A null result is handled like Cancelled and leads to onBack; any other non-Code result
        // throws NoWhenBranchMatchedException.
        if (result != ScanResult.Cancelled && result != null) {
            throw NoWhenBranchMatchedException()
        }
        onBack()
        return
    }
    val target = GroupQr.of(result.text, loginHost)
    if (target !is ScanTarget.Person) {
        if (target is ScanTarget.Web) {
            openWeb(target.url)
            return
        }
        if (target is ScanTarget.Text) {
            text.value = target.text
            return
        }
        if (target is ScanTarget.Login) {
            openLogin(target.code)
            return
        }
        if (target is ScanTarget.WebLogin) {
            openWebLogin(target.appId, target.code)
            return
        }
        if (target is ScanTarget.App) {
            // Visibility is checked with a suspending call first; a hidden app raises noApp and
            // nothing is opened.
            if (appVisible(target.appId)) {
                openApp(target.appId, target.path)
            } else {
                noApp.value = true
            }
            return
        }
        if (target is ScanTarget.Group) {
            openGroup(target.code)
            return
        }
        if (target !is ScanTarget.Migrate) {
            throw NoWhenBranchMatchedException()
        }
        openMigrate(target.text)
        return
    }
    val code = target.code
    // A personal target without a code opens the profile at once, with no resolve call.
    if (code == null) {
        openProfile(target.userId)
        return
    }
    resolving.value = true
    try {
        // openProfile runs only if resolvePerson returns normally; a throw from either call lands
        // in the catches below.
        resolvePerson(target.userId, code)
        openProfile(target.userId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so a cancelled coroutine shows no toast and does not call
        // onBack.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "Scan", "resolve personal qr failed: ${e.message}", null)
        // A non-API exception gives a null code and the network message. An ApiException code
        // picks the text instead: for example, 3022 selects the expired-code message, and any
        // unlisted code gets the generic one.
        val code = (e as? ApiException)?.code
        Toasts.show(
            when (code) {
                null -> "网络不可用，请稍后再试"
                3022 -> "该二维码已失效"
                3000 -> "没有找到该用户"
                3018 -> "你所在的部门或企业没有开放添加外部联系人"
                1004 -> "操作太频繁，请稍后再试"
                else -> "操作失败，请稍后再试"
            },
        )
        // Every failure shows its toast and then calls onBack, so the screen is left.
        onBack()
    }
}
