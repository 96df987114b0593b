/*
 * Switches dark system chrome to caller-chosen colors for as long as a composable is shown. It
 * reads the shared SystemChrome.getDark() flag, which the dark branch of WindowEffect sets, to decide
 * whether to act. It returns either a restore object holding everything it saved or the shared
 * no-op object.
 */
package im.app

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowInsetsControllerCompat

/**
 * While the system chrome is dark, paints the status and navigation bars with [barColor], applies
 * [lightAppearance] to the bar icons and marks the chrome as light; the previous colors and
 * appearance are restored on dispose. Does nothing when the chrome is not dark.
 */
internal class LightSystemBarsEffect(
    private val view: View,
    private val barColor: Int,
    private val lightAppearance: Boolean,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(it: DisposableEffectScope): DisposableEffectResult {
        // The flag is read once before it is cleared, so the restorer receives the original value,
        // which is always true on that path.
        val isDark = SystemChrome.getDark()
        val window = view.context.let { ctx -> (ctx as? Activity)?.window }
        val ctrl = window?.let { w -> WindowInsetsControllerCompat(w, view) }
        // All three conditions must hold. When the context is not an Activity, nothing is changed,
        // the flag stays set even though it is true, and the no-op result is returned.
        if (isDark && window != null && ctrl != null) {
            val prevStatusLight = ctrl.isAppearanceLightStatusBars
            val prevNavLight = ctrl.isAppearanceLightNavigationBars
            val prevStatusBg = window.statusBarColor
            val prevNavBg = window.navigationBarColor
            // Clearing the flag marks the chrome as light, so a later run of this effect, while
            // this one is active, does nothing.
            SystemChrome.setDark(false)
            window.statusBarColor = barColor
            window.navigationBarColor = barColor
            ctrl.isAppearanceLightStatusBars = lightAppearance
            ctrl.isAppearanceLightNavigationBars = lightAppearance
            return LightSystemBarsDisposable(isDark, window, ctrl, prevStatusLight, prevNavLight, prevStatusBg, prevNavBg)
        }
        return EmptySystemBarsDisposable()
    }
}
