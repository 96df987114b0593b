/*
 * Supplies the body of the viewer window's DisposableEffect. Invoking it does nothing at setup; it
 * only builds and returns a ViewerWindowRestore from the captured window, insets controller,
 * light-bar flags and bar colors.
 */
package im.app.ui.chat

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Body of the viewer window's DisposableEffect: returns the dispose handler built from the
 * captured window, insets controller, light-bar flags and bar colors.
 */
@Suppress("FunctionName")
internal class ViewerWindowEffect(
    private val window: Window?,
    private val insets: WindowInsetsControllerCompat?,
    private val lightStatus: Boolean,
    private val lightNav: Boolean,
    private val statusColor: Int?,
    private val navColor: Int?
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The returned object is the effect's result, so the captured values are handed to it
     * unchanged for the dispose step.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = ViewerWindowRestore(
        window = window,
        controller = insets,
        lightStatus = lightStatus,
        lightNav = lightNav,
        status = statusColor,
        nav = navColor
    )
}
