/*
 * Rebuilds the InviteStep composable from captured arguments whenever Compose restarts this group,
 * acting as a Function2 over Composer and the changed flags. The incoming changed argument is
 * ignored: the captured changedFlags with bit 1 set, passed through updateChangedFlags, are handed
 * on instead.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.login

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.AppGraph
import im.core.model.InvitePending

class InviteStepLambda(
    private val graph: AppGraph,
    private val pending: InvitePending,
    private val onExit: (String?) -> Unit,
    private val onSuccess: () -> Unit,
    private val changedFlags: Int,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Both branches make the same call, so classId does not change behaviour here.
        when (classId) {
            0 -> {
                (::InviteStep as (AppGraph, InvitePending, (String?) -> Unit, () -> Unit, Composer, Int) -> Unit)(
                    graph,
                    pending,
                    onExit,
                    onSuccess,
                    composer, 
                    updateChangedFlags(changedFlags or 1)
                )
            }

            else -> {
                (::InviteStep as (AppGraph, InvitePending, (String?) -> Unit, () -> Unit, Composer, Int) -> Unit)(
                    graph,
                    pending,
                    onExit,
                    onSuccess,
                    composer, 
                    updateChangedFlags(changedFlags or 1)
                )
            }
        }
    }
}
