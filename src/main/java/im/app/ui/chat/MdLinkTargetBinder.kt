/*
 * Builds callbacks that write layout information onto an MdLinkHit.Target. Kind 0 expects
 * LayoutCoordinates and any other kind a TextLayoutResult, and a value of the wrong type throws
 * ClassCastException. Each call overwrites the previously stored value.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

// Stores a link target's layout coordinates (kind 0) or its text layout result (other kinds).
class MdLinkTargetBinder(
    private val target: MdLinkHit.Target,
    private val kind: Int,
) : Function1<Any?, Any> {
    override fun invoke(v: Any?): Any {
        return when (this.kind) {
            0 -> {
                val coordinates = v as LayoutCoordinates
                this.target.coords = coordinates
                Unit
            }
            else -> {
                val result = v as TextLayoutResult
                this.target.layout = result
                Unit
            }
        }
    }
}
