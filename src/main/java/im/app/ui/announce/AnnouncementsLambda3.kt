/*
 * Copies the first recorded Offset into an IntOffset state and then sets a visibility flag; all
 * three class ids run identical code.
 */
package im.app.ui.announce

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

class AnnouncementsLambda3(private val offsets: Array<Offset>, private val offsetState: MutableState<IntOffset>, private val visibleState: MutableState<Boolean>, private val classId: Int) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                // Each coordinate is rounded to the nearest int with ties going upward, so
                // Offset(12.5f, -3.4f) becomes IntOffset(13, -3); offsets must hold at least one
                // entry.
                offsetState.value = IntOffset(offsets[0].x.roundToInt(), offsets[0].y.roundToInt())
                visibleState.value = true
            }
            1 -> {
                offsetState.value = IntOffset(offsets[0].x.roundToInt(), offsets[0].y.roundToInt())
                visibleState.value = true
            }
            else -> {
                offsetState.value = IntOffset(offsets[0].x.roundToInt(), offsets[0].y.roundToInt())
                visibleState.value = true
            }
        }
    }
}
