/*
 * Runs a disposable window effect while a screen is shown and returns the object that undoes it.
 * With classId 0 it forces dark system chrome: it saves the bar colors, bar appearance and
 * SystemChrome.getDark(), paints both bars black with light appearance turned off, and hands the saved
 * values to DarkSystemBarsOnDispose. Any other classId keeps the screen on and returns
 * CallScreenOnDispose.
 */
package im.app

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowInsetsControllerCompat
import im.app.call.CallScreenDisposable

internal class WindowEffect(private val view: View, private val classId: Int) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(it: DisposableEffectScope): DisposableEffectResult =
        when (classId) {
            0 -> {
                // Window and controller are null when the context is not an Activity; the safe
                // calls then skip every change except SystemChrome.getDark(), and the saved values stay
                // null.
                val window = view.context.let { ctx -> (ctx as? Activity)?.window }
                val ctrl = window?.let { w -> WindowInsetsControllerCompat(w, view) }
                // All previous values are read before anything is changed, so dispose restores the
                // state this effect found.
                val prevStatusLight = ctrl?.isAppearanceLightStatusBars
                val prevNavLight = ctrl?.isAppearanceLightNavigationBars
                val prevStatusBg = window?.statusBarColor
                val prevNavBg = window?.navigationBarColor
                val prevDark = SystemChrome.getDark()
                SystemChrome.setDark(true)
                window?.statusBarColor = Color.Black.toArgb()
                window?.navigationBarColor = Color.Black.toArgb()
                ctrl?.isAppearanceLightStatusBars = false
                ctrl?.isAppearanceLightNavigationBars = false
                DarkSystemBarsDisposable(prevDark, window, prevStatusLight, ctrl, prevNavLight, prevStatusBg, prevNavBg)
            }
            else -> {
                view.keepScreenOn = true
                CallScreenDisposable(view, 16)
            }
        }
}
