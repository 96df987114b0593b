/*
 * Keeps gestures from reaching other handlers by consuming every pointer change during the Main
 * pass.
 */
package im.app.ui.media

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 吞掉所有指针事件：在 Main 阶段不断等待事件并 consume 每个变化，不会返回。
 */
internal suspend fun PointerInputScope.consumePointerEvents() {
    // The loop has no exit, so it only ends when the enclosing pointerInput coroutine is
    // cancelled.
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent(PointerEventPass.Main).changes.forEach { it.consume() }
        }
    }
}
