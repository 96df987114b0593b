/*
 * Holds the session and navigation callbacks and, when invoked as a composable, hands them
 * unchanged to ContactsScreen. They are passed by position, so reordering fields or parameters
 * would swap same-typed callbacks without any type error.
 */
package im.app.ui.contacts

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.core.model.User

private class ContactsScreenContent(
    private val session: AccountSession,
    private val onOpenProfile: (Long) -> Unit,
    private val onOpenNewFriends: () -> Unit,
    private val onOpenGroups: () -> Unit,
    private val onOpenLinks: () -> Unit,
    private val onOpenOrg: () -> Unit,
    private val onOpenInvite: () -> Unit,
    private val onBack: () -> Unit,
    private val onOpenChat: (Long) -> Unit,
) {
    @Composable
    operator fun invoke() {
        ContactsScreen(
            session,
            { u: User -> onOpenProfile(u.userId) },
            onOpenNewFriends,
            onOpenGroups,
            onOpenLinks,
            onOpenOrg,
            onOpenInvite,
            onBack,
            onOpenChat,
        )
    }
}
