/*
 * Applies pinch-zoom and pan changes to an avatar viewer's scale and offset states, or releases a
 * mutex, depending on `classId`. The constructor's two `Any` slots are cast to different types in
 * each branch, so they must be supplied to match the `classId`.
 */
package im.app.ui.avatar

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.sync.Mutex

internal class AvatarScreensLambda0(
    private val classId: Int,
    private val first: Any,
    private val second: Any,
) : (Any?, Any?, Any?) -> kotlin.Unit {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (classId) {
            0 -> {
                val zoomChange = p1 as Float
                val pan = p2 as Offset
                p3 as Float
                val scale = first as androidx.compose.runtime.MutableFloatState
                val offsetState = second as MutableState<Any?>
                // The new scale is the old scale times the gesture factor, kept within 1 to 5. For
                // example, 4 × 1.5 = 6 becomes 5, and 1.2 × 0.5 = 0.6 becomes 1.
                scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
                // Once the scale lands exactly on 1, the offset snaps back to zero, which
                // recentres a fully zoomed-out image. Otherwise the pan adds to the stored offset,
                // which must already be an `Offset`.
                offsetState.value =
                    if (scale.floatValue == 1f) {
                        Offset.Zero
                    } else {
                        (offsetState.value as Offset) + pan
                    }
            }

            else -> {
                // This branch handles every `classId` other than 0. It only type-checks its three
                // arguments and acts solely on the mutex held in `first`.
                p1 as Throwable
                p2 as kotlin.Unit
                p3 as kotlin.coroutines.CoroutineContext
                val mtx = first as Mutex
                mtx.unlock(null)
            }
        }
    }
}
