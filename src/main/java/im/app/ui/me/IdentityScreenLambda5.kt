/*
 * Renders AccountInvitesScreen with the graph and callback. Both branches of the classId switch
 * make the same call, so every classId yields the same screen.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import im.app.AppGraph

/**
 * 显示账号邀请页。
 */
private class IdentityScreenLambda5(
    private val classId: Int,
    private val graph: AppGraph,
    private val function: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> AccountInvitesScreen(graph, function)
            else -> AccountInvitesScreen(graph, function)
        }
    }
}
