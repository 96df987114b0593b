/*
 * Opens the organisation member picker for the event's attendees and stores the choice in the view
 * model. The request is published through the shared picking state for the UI to show, and this
 * coroutine suspends until the request's result completes.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.container.OrgMemberPickRequest
import im.core.jsapi.OrgMemberChoice
import im.core.presentation.CalendarDraft
import im.data.room.RoomImDatabase

internal class PickAttendeesCoroutine(
    private val account: AccountSession,
    private val draft: CalendarDraft,
    private val model: CalendarEditViewModel,
    private val picking: MutableState<OrgMemberPickRequest?>,
) : (suspend () -> Unit) {
    override suspend fun invoke() {
        val me = account.userId
        // With at most one local member, the list is revalidated first; failures are ignored so
        // the picker still opens.
        if ((account.db.org.tails as RoomImDatabase).orgDao.memberCount() <= 1) {
            runCatching { account.org.revalidate() }
        }
        val request = OrgMemberPickRequest(
            OrgMemberChoice.Options(
                "选择参与人",
                true,
                100,
                false,
                1,
                draft.attendeeIds,
                emptyList(),
                setOf(me),
                0L,
            ),
        )
        picking.value = request
        // A null result leaves the draft untouched. Otherwise the latest model.draft is updated,
        // which keeps edits made while picking.
        val result = request.result.await() ?: return
        // The current user is never listed among the attendees.
        model.draft = model.draft?.copy(attendeeIds = result.users.map { it.userId }.filter { it != me })
    }
}
