/*
 * Gates opening an app on a visibility check and reports refusals as toast text.
 */
package im.app.ui.chat

import im.app.AppAccess

/** openApp：先向 account.apps.checkVisible 查询当前可见性——Visible→打开；
 *  Denied→提示无权访问；Unknown→提示网络不可用。 */
internal suspend fun ChatViewModel.openApp(appId: Long, open: (Long, String) -> Unit, path: String) {
    try {
        // If checkVisible throws, the exception still propagates after the finally block runs.
        when (account.apps.checkVisible(appId)) {
            is AppAccess.Visible -> open(appId, path)
            AppAccess.Denied -> ToastSink.value = "无权访问该应用"
            AppAccess.Unknown -> ToastSink.value = "网络不可用，请稍后再试"
        }
    } finally {
        // Release the in-flight mark for this app on every path.
        openingApps.end(appId)
    }
}
