/*
 * Restores system bar state saved before a dark-bars effect, when the effect is disposed.
 */
package im.app

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class DarkSystemBarsDisposable(
    private val wasDark: Boolean,
    private val window: Window?,
    private val lightStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val lightNav: Boolean?,
    private val statusColor: Int?,
    private val navColor: Int?,
) : DisposableEffectResult {
    /**
     * A null field means that setting was not captured and is left as it is; colors also need a
     * window.
     */
    override fun dispose() {
        // The dark flag is always restored, even with no window.
        SystemChrome.setDark(wasDark)
        if (window != null) {
            if (statusColor != null) window.statusBarColor = statusColor
            if (navColor != null) window.navigationBarColor = navColor
        }
        if (lightStatus != null) controller?.isAppearanceLightStatusBars = lightStatus
        if (lightNav != null) controller?.isAppearanceLightNavigationBars = lightNav
    }
}
