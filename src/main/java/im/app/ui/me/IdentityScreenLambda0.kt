/*
 * Picks one of five identity screens by classId and renders it with the same graph, session and
 * callback. Ids 0 to 3 each select a fixed screen.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.pclogin.PcLoginScreen

/**
 * 按 [classId] 显示带会话的身份相关页面。
 */
private class IdentityScreenLambda0(
    private val classId: Int,
    private val graph: AppGraph,
    private val session: AccountSession,
    private val function: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Any other classId, including negative ones, reaches the else branch, so PcLoginScreen is
        // the default.
        when (classId) {
            0 -> MessagesIdentityAvatar(graph, session, function)
            1 -> DeactivateScreen(graph, session, function)
            2 -> LoginDevicesScreen(graph, session, function)
            3 -> ChangePhoneScreen(graph, session, function)
            else -> PcLoginScreen(graph, session, function)
        }
    }
}
