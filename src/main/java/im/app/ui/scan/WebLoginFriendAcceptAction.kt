package im.app.ui.scan

import im.app.AccountSession
import im.app.FriendRepositoryAcceptLambda
import im.app.ui.orgadmin.AdminRunner

private class WebLoginFriendAcceptAction(
    private val admin: AdminRunner,
    private val session: AccountSession,
    private val targetId: Long,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        admin.run { FriendRepositoryAcceptLambda(4, targetId, onBack, session).invoke() }
    }
}
