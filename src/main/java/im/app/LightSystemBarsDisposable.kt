/*
 * Puts back the window colors, bar appearances and dark flag saved before a light-bars effect.
 */
package im.app

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class LightSystemBarsDisposable(
    private val wasDark: Boolean,
    private val window: Window,
    private val controller: WindowInsetsControllerCompat,
    private val lightStatus: Boolean,
    private val lightNav: Boolean,
    private val statusColor: Int,
    private val navColor: Int,
) : DisposableEffectResult {
    /**
     * Unlike the dark variant, every value here is required, so all four bar settings and the flag
     * are always restored.
     */
    override fun dispose() {
        SystemChrome.setDark(wasDark)
        window.statusBarColor = statusColor
        window.navigationBarColor = navColor
        controller.isAppearanceLightStatusBars = lightStatus
        controller.isAppearanceLightNavigationBars = lightNav
    }
}
