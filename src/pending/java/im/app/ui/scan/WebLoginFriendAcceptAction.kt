package im.app.ui.scan

import im.app.AccountSession
import im.app.ui.orgadmin.AdminRunner

private class WebLoginFriendAcceptAction(
    private val admin: AdminRunner,
    private val session: AccountSession,
    private val targetId: Long,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        admin.run { friendRepositoryAccept(session, targetId, onBack) }
    }
}
