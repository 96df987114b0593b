/*
 * Puts the window's status bar color back to the value captured before the effect ran.
 */
package im.app

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class StatusBarColorDisposable(
    private val window: Window,
    private val before: Int,
) : DisposableEffectResult {
    override fun dispose() {
        window.statusBarColor = before
    }
}
