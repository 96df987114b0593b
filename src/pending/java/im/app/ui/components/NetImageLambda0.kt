/*
 * Re-runs one of three composables when Compose restarts a group, passing the captured arguments
 * back in. classId picks the target: 0 calls NetImageFailed, 1 calls ImTag, and any other value
 * calls ImSwitch. Each call passes changed with its lowest bit set, run through
 * updateChangedFlags, as that composable's changed flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/** Recomposition callback for [NetImageFailed], [ImTag] or [ImSwitch], selected by [classId]. */
internal class NetImageLambda0(
    val changed: Int,
    val classId: Int,
    val arg: Any?,
    val flag: Boolean,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Builds the ImTag variant by fixing classId at 1 and storing text in arg.
     */
    constructor(text: String, changed: Int, flag: Boolean) : this(changed, 1, text, flag)

    override fun invoke(composer: ComposerImpl, flags: Int) {
        when (classId) {
            0 -> {
                val updatedFlags = updateChangedFlags(changed or 1)
                NetImageFailed(updatedFlags, composer, arg as String, flag)
            }
            1 -> (::ImTag as (String, Boolean, Modifier, Composer, Int) -> Unit)(arg as String, flag, Modifier, composer, updateChangedFlags(changed or 1))
            else -> {
                val updatedFlags = updateChangedFlags(changed or 1)
                // Here arg must hold the (Boolean) -> Unit callback, because an arg of any other
                // type fails at this cast.
                @Suppress("UNCHECKED_CAST")
                (::ImSwitch as (Boolean, ((Boolean) -> Unit)?, Composer, Int) -> Unit)(flag, arg as (Boolean) -> Unit, composer, updatedFlags)
            }
        }
    }
}
