/*
 * Calls CloseableKt.GroupSettingsScreen again with the captured session, group id and the eleven
 * callbacks, taking the composer from the caller. The changed value given to the constructor is
 * not stored, and invoke's own changed argument is not used either.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_SUPER_INTERFACE", "UNCHECKED_CAST")

package im.app.ui.group

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession

class GroupScreensKtLambda28(
    private val session: AccountSession,
    private val groupId: Long,
    private val onBack: () -> Unit,
    private val onOpenProfile: (Any?) -> Unit,
    private val onOpenMembers: () -> Unit,
    private val onOpenChat: (Any?) -> Unit,
    private val onOpenInfo: () -> Unit,
    private val onOpenSearch: (Any?) -> Unit,
    private val onOpenInvite: () -> Unit,
    private val onOpenAnnouncement: () -> Unit,
    private val onOpenChatSettings: () -> Unit,
    private val onLeave: () -> Unit,
    changed: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // The flags come from updateChangedFlags(1) rather than from either
        // changed value, so every call passes the same mask.
        val changedFlags = updateChangedFlags(1)
        (@Composable { GroupSettingsScreen(
            session,
            groupId,
            onBack,
            onOpenProfile,
            onOpenMembers,
            onOpenSearch,
            onOpenInfo,
            onOpenInvite,
            onOpenAnnouncement,
            onLeave,
        ) } as (Composer, Int) -> Unit)(composer, changedFlags)
    }
}
