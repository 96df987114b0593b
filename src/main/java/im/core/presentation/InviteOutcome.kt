package im.core.presentation

import im.core.model.InviteSummary

/** 处理待签邀请后的去处。 */
sealed interface InviteOutcome {
    /** 打开 [inviteId] 那份去签。 */
    data class OpenCert(val invites: ArrayList<InviteSummary>, val inviteId: Long) : InviteOutcome

    /** 留在原地；[toast] 不为 null 时给个提示。 */
    data class Stay(val invites: List<InviteSummary>, val toast: String?) : InviteOutcome

    /** 回登录页，并提示 [toast]。 */
    data class BackToLogin(val toast: String) : InviteOutcome
}
