/*
 * Reads each pointer event of the Main pass and discards it. The suspend call never returns on its
 * own and ends only when its coroutine is cancelled.
 */
package im.app.ui.media

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

class PointerInputScopeLambda : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            // Waits for pointer events without end.
            while (true) {
                awaitPointerEvent(PointerEventPass.Main)
            }
        }
    }
}
