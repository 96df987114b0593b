/*
 * Wraps a GroupMembersScreen call so Compose can run it again later. It stores the screen's
 * arguments and replays them with the supplied composer.
 */
package im.app.ui.group

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession

class GroupMembersScreenLambda(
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
        GroupMembersScreen(
            session,
            groupId,
            canManage,
            onBack,
            onOpenProfile,
            isOwner,
            composer,
            AnchoredGroupPath.updateChangedFlags(1)
        )
    }
}
