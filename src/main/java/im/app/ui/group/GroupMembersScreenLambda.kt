/*
 * Wraps a GroupMembersScreen call so Compose can run it again later. It stores the screen's
 * arguments and replays them with the supplied composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.group

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession

internal class GroupMembersScreenLambda(
    private val session: AccountSession,
    private val groupId: Long,
    private val canManage: Boolean,
    private val onBack: () -> Unit,
    private val onOpenProfile: (Long) -> Unit,
    private val isOwner: Boolean,
    // Not read; recomposition always passes fixed flags.
    changed: Int,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, unused: Int) {
        // Both the Int passed to invoke and the stored changed are ignored. The flags are always
        // updateChangedFlags(1).
        (::GroupMembersScreen as (AccountSession, Long, Boolean, () -> Unit, (Long) -> Unit, Boolean, Composer, Int) -> Unit)(
            session,
            groupId,
            canManage,
            onBack,
            onOpenProfile,
            isOwner,
            composer,
            updateChangedFlags(1)
        )
    }
}
