/*
 * Calls `RolePickSheet` again with the captured arguments when Compose restarts it. The first
 * argument is taken as the composer, `changed` gets its lowest bit set, and `defaults` passes
 * through unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Recomposition restart of [RolePickSheet]. */
class DriveCommonKtExternalSyntheticLambda7(
    val value: String,
    val placeholder: Int,
    val leadingIcon: Boolean,
    val onGone: List<*>,
    val onCursor: () -> Unit,
    val onResult: (Any?, Any?) -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        (@androidx.compose.runtime.Composable { RolePickSheet(value,
            placeholder,
            leadingIcon,
            onGone as List<Int>,
            onCursor,
            onResult) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1 as Composer, updateChangedFlags(changed or 1))
    }
}
