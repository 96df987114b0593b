/*
 * Reruns whichever of five screen composables matches the class id, passing the captured session,
 * id and two callbacks, so that Compose can restart the group when it recomposes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.announce

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.ui.calendar.CalendarAttendeesScreen
import im.app.ui.chat.HistoryMembersScreen
import im.app.ui.contacts.TenantLinkMembersScreen
import im.app.ui.meeting.MeetingDetailScreen

// Recomposition bodies of the screens that take a session, an id and two callbacks, picked by class id.
internal class AnnouncementsLambda19(
    private val session: AccountSession,
    private val id: Long,
    private val action: () -> Unit,
    private val second: (Any?) -> Unit,
    changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Ids 0 to 3 each pick one screen; every other id, not only 4, falls through to
        // MeetingDetailScreen in the else branch.
        when (classId) {
            // Every branch passes the same constant changed flags, so the branches differ only in
            // which screen they call.
            0 -> (::AnnouncementDetailScreen as (AccountSession, Long, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(session, id, action, second, composer, updateChangedFlags(1))
            1 -> (::CalendarAttendeesScreen as (AccountSession, Long, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(session, id, action, second, composer, updateChangedFlags(1))
            2 -> (::HistoryMembersScreen as (AccountSession, Long, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(session, id, action, second, composer, updateChangedFlags(1))
            3 -> (::TenantLinkMembersScreen as (AccountSession, Long, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(session, id, action, second, composer, updateChangedFlags(1))
            else -> (::MeetingDetailScreen as (AccountSession, Long, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(session, id, action, second, composer, updateChangedFlags(1))
        }
    }
}
