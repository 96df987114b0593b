/*
 * Tints the window's status and navigation bars toward the scrim color whenever amount changes.
 */
package im.app.ui.components

import android.view.Window
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb

private suspend fun collectScrimSystemBars(
    window: Window?,
    amount: () -> Float,
    status: Int?,
    nav: Int?,
    scrim: Color,
) {
    if (window == null) return
    // At amount 0 a bar keeps its base color, and at 1 it becomes scrim composited over that base;
    // a null status or nav leaves that bar alone.
    snapshotFlow { amount() }.collect { amount ->
        fun lift(base: Int): Int = lerp(Color(base), scrim.compositeOver(Color(base)), amount).toArgb()
        status?.let { window.statusBarColor = lift(it) }
        nav?.let { window.navigationBarColor = lift(it) }
    }
}
