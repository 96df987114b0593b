/*
 * The coroutine bodies the conversation list's pinned entries launch: muting the announcements,
 * and reading or unmarking the app-notification entry.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.announce.AnnouncementEntry
import kotlinx.coroutines.CoroutineScope

/** Mutes or unmutes the announcements entry. */
internal class ConversationListEntryAction2(
    private val account: AccountSession,
    private val entry: AnnouncementEntry,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = toggleAnnouncementMute(account, entry)
}

/** Marks the app-notification entry's conversations read. */
internal class ConversationListEntryAction3(
    private val entry: AppNotifyEntry,
    private val account: AccountSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = markEntryRead(account, entry)
}

/** Clears the marked-unread flags of the app-notification entry's conversations. */
internal class ConversationListEntryUnmarkAction(
    private val entry: AppNotifyEntry,
    private val account: AccountSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = unmarkEntry(account, entry)
}
