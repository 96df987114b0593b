/*
 * Restart callback for NetImage_VkC8ne4. It keeps every argument of the original call and replays
 * them in the same order when Compose needs that group recomposed. The two changed words and the
 * flags word are also kept, so the replayed call sees the same argument state as the first call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.components

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

/** Recomposition callback that re-invokes NetImage with its captured arguments. */
internal class NetImageLambda4(
    val model: Any?,
    val contentDescription: String?,
    val modifier: Modifier,
    val contentScale: ContentScale,
    val circular: Boolean,
    val tint: Long,
    val useColorFilter: Boolean,
    val state: NetImageState,
    val onRetry: () -> Unit,
    val crossfade: Boolean,
    val fallbackText: String?,
    val onState: (NetImageState) -> Unit,
    val changed: Int,
    val changed1: Int,
    val flags: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, members: Int) {
        // Only the first changed word gets its lowest bit set before updateChangedFlags. changed1
        // goes through updateChangedFlags without it, and flags is passed on untouched.
        val updatedFlags = updateChangedFlags(changed or 1)
        val updatedFlags1 = updateChangedFlags(changed1)
        NetImage_VkC8ne4(model, contentDescription, modifier, contentScale, circular, tint, useColorFilter, state, onRetry, crossfade, fallbackText, onState, composer, updatedFlags, updatedFlags1, flags)
    }
}
