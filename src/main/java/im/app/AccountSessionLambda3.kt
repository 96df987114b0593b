/*
 * Packs no-argument callbacks of one AccountSession into a Function0 whose classId picks the
 * branch. Factory branches build a new repository or flow on every call, and the other branches
 * read the session's current state.
 */
package im.app

import im.app.reminders.MessageReminderRepo
import im.app.ui.chat.QuickPhraseRepo
import im.app.ui.conversations.conversationRowsFlow

/** No-argument callbacks of [AccountSession], selected by [classId]. */
class AccountSessionLambda3(val session: AccountSession, val classId: Int) : kotlin.Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        0 -> QuickPhraseRepo(session.db, session.scope)
        1 -> conversationRowsFlow(session)
        2 -> session.personalIdentity.value
        3 -> session.calls.active || session.meetings.active
        4 -> session.meetings.active
        5 -> session.calls.active
        6 -> session.notifySettings.callInviteNotify.value
        // Each reminder is passed to AccountSessionLambda0 branch 1, which shows it through
        // MessageReminderAlarms using the current open-settings value.
        7 -> MessageReminderRepo(session.db, session.scope, session.appContext, session.userId) { AccountSessionLambda0(session, 1).invoke(it) }
        8 -> session.assistant.recheck()
        9 -> session.assistant.recheck()
        10 -> session.assistant.recheck()
        11 -> session.assistant.recheck()
        12 -> session.assistant.recheck()
        13 -> session.client.connection.probe()
        else -> session.favorites.requestSync()
    }
}
