/*
 * Resolves a scanned personal QR code through the session and opens the user's profile only if
 * that succeeds; any other failure is logged and shown as a toast chosen by the API error code.
 */
package im.app.ui.chat

import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.GroupQr
import im.core.presentation.ScanTarget
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException

/** 扫到个人二维码：解析后打开其资料页，失败时按错误码提示。 */
suspend fun openPersonQr(session: AccountSession, target: ScanTarget, qr: String, openProfile: (Long) -> Unit) {
    try {
        val userId = (target as ScanTarget.Person).userId
        session.resolvePersonQr(userId, qr)
        openProfile(userId)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failure.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "ImageViewer", "resolve personal qr failed: ${e.message}", null)
        // Exceptions that are not ApiException give a null code, which selects the network
        // message.
        val code = (e as? ApiException)?.code
        Toasts.show(
            when (code) {
                3022 -> "该二维码已失效"
                3000 -> "没有找到该用户"
                3018 -> "你所在的部门或企业没有开放添加外部联系人"
                1004 -> "操作太频繁，请稍后再试"
                null -> "网络不可用，请稍后再试"
                else -> "操作失败，请稍后再试"
            },
        )
    }
}

/**
 * 图中识别到的码：个人码开资料（带 code 的先解析），链接开网页，群码去加群，其余按文字交给 [onText]。
 * Links on the server's own host count as app codes, as on the scan page.
 */
suspend fun handleImageCode(
    app: ImApplication,
    session: AccountSession,
    text: String,
    openProfile: (String) -> Unit,
    openWeb: (String) -> Unit,
    openGroup: (String) -> Unit,
    onText: (String) -> Unit,
) {
    val host = runCatching { URI(app.graph.server.apiBase()).host }.getOrNull()?.lowercase(Locale.ROOT)
    when (val target = GroupQr.of(text, host)) {
        is ScanTarget.Person -> {
            val code = target.code
            if (code == null) openProfile(target.userId.toString())
            else openPersonQr(session, target, code) { openProfile(it.toString()) }
        }
        is ScanTarget.Web -> openWeb(target.url)
        is ScanTarget.Group -> openGroup(target.code)
        else -> onText(text)
    }
}
