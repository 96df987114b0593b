/*
 * Re-runs one of three composables when Compose restarts a group, passing the captured arguments
 * back in. classId picks the target: 0 calls NetImageFailed, 1 calls ListTag, and any other value
 * calls ImSwitch. Each call passes changed with its lowest bit set, run through
 * updateChangedFlags, as that composable's changed flags.
 */
package im.app.ui.components

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import kotlin.math.ListTag

/** Recomposition callback for [NetImageFailed], [ListTag] or [ImSwitch], selected by [classId]. */
class NetImageLambda0(
    val changed: Int,
    val classId: Int,
    val arg: Any?,
    val flag: Boolean,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Builds the ListTag variant by fixing classId at 1 and storing text in arg.
     */
    constructor(text: String, changed: Int, flag: Boolean) : this(changed, 1, text, flag)

    override fun invoke(composer: ComposerImpl, flags: Int) {
        when (classId) {
            0 -> {
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                NetImageFailed(updatedFlags, composer, arg as String, flag)
            }
            1 -> ListTag(AnchoredGroupPath.updateChangedFlags(changed or 1), composer, arg as String, flag)
            else -> {
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                // Here arg must hold the (Boolean) -> Unit callback, because an arg of any other
                // type fails at this cast.
                @Suppress("UNCHECKED_CAST")
                ImSwitch(flag, arg as (Boolean) -> Unit, composer, updatedFlags)
            }
        }
    }
}
