/*
 * Re-invokes `DriveItemMenuHost` with the captured session, menu, inherit flag and dismiss
 * callback when Compose restarts that group. The composer arrives as the first argument and the
 * second is ignored. The captured change flags get their lowest bit set before being passed on.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession

/** Recomposition restart of [DriveItemMenuHost]. */
class DriveCommonKtExternalSyntheticLambda11(
    val session: AccountSession,
    val menu: DriveItemMenu,
    val canInherit: Boolean,
    val onDismiss: () -> Unit,
    val changed: Int,
    val variant: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        when (variant) {
            // Both variant branches make the identical call, so `variant` does not affect the
            // result here.
            0 -> (::DriveItemMenuHost as (AccountSession, DriveItemMenu, Boolean, () -> Unit, Composer, Int) -> Unit)(
                session,
                menu,
                canInherit,
                onDismiss,
                p1 as Composer,
                updateChangedFlags(changed or 1),
            )
            else -> (::DriveItemMenuHost as (AccountSession, DriveItemMenu, Boolean, () -> Unit, Composer, Int) -> Unit)(
                session,
                menu,
                canInherit,
                onDismiss,
                p1 as Composer,
                updateChangedFlags(changed or 1),
            )
        }
    }
}
