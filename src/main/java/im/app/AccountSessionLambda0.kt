/*
 * Packs several single-argument callbacks on one AccountSession into a Function1, and the classId
 * fixed at construction picks the branch that every invoke runs. Each branch casts p1 to its own
 * type, so callers must pass that type or invoke throws ClassCastException. Branches 0 and 3
 * ignore p1.
 */
package im.app

import androidx.lifecycle.viewmodel.CreationExtras
import im.app.reminders.MessageReminderAlarms
import im.app.ui.me.AccountTagsViewModel
import im.app.ui.me.feedback.FeedbackListViewModel
import im.core.model.User
import im.core.presentation.MessageReminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Single-argument callbacks of [AccountSession], selected by [classId]. */
class AccountSessionLambda0(val session: AccountSession, val classId: Int) : kotlin.Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> session.graph.onDbCorrupt(session)
        1 -> MessageReminderAlarms.show(session.appContext, p1 as MessageReminder, session.notifySettings.showDetail.value)
        2 -> {
            val id = p1 as Long
            // A non-blank friend remark wins over the user's own name
            val remark = session.friendMap.value[id]?.remark?.takeIf { it.isNotBlank() }
            if (remark != null) {
                remark
            } else {
                val user = session.users.value[id]
                // With no remark and no cached user, the result is a fixed prefix followed by the
                // id, so this branch never returns null; for example, an unknown id 42 yields that
                // prefix plus "42".
                if (user != null) user.name else "\u7528\u6237$id"
            }
        }
        3 -> {
            session.scope.launch { session.checkForceLogout() }
            // Returns Unit at once while the check runs later on session.scope, so callers can't
            // wait for its outcome.
            Unit
        }
        // Gives false both for users not marked as bots and for ids missing from the users map.
        4 -> session.users.value[p1 as Long]?.isBot == true
        5 -> {
            val user = p1 as User
            user.userId != session.userId && !user.isDisabled && !user.isBot
        }
        6 -> {
            p1 as CreationExtras
            // The view model's scope keeps session.scope's job but dispatches on Main.immediate,
            // so cancelling the session cancels it too.
            AccountTagsViewModel(
                session.accountTags,
                CoroutineScope(session.scope.coroutineContext + Dispatchers.Main.immediate),
                { System.currentTimeMillis() },
            )
        }
        else -> {
            p1 as CreationExtras
            FeedbackListViewModel(session)
        }
    }
}
