/*
 * Serves two unrelated one-argument callbacks from one class, and the constructor used sets
 * classId. A PickSelection state gives 0, which toggles the id it receives. A text-input node
 * gives 1, which maps a Matrix to screen space.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.foundation.text.input.internal.LegacyAdaptingPlatformTextInputModifierNode
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix
import im.core.presentation.PickSelection

private class AlbumPageRef(
    private val classId: Int,
    private val selection: Any,
) : Function1<Any?, Unit> {
    constructor(state: MutableState<PickSelection>) : this(0, state)

    constructor(node: LegacyAdaptingPlatformTextInputModifierNode)
            : this(1, node)

    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                albumPageToggle(
                    selection as MutableState<PickSelection>,
                    (p1 as Number).toLong(),
                )
            }

            else -> {
                // Detached or missing coordinates turn the call into a no-op, and the matrix is
                // left unchanged.
                val coordinates =
                    (selection as LegacyAdaptingPlatformTextInputModifierNode)
                        .layoutCoordinates?.takeIf { it.isAttached }
                val matrix = p1 as Matrix
                coordinates?.transformToScreen(matrix)
            }
        }
    }
}
