/*
 * Styles the viewer's windows for one transition progress each time it is invoked. It removes the
 * dim and window animations from one window, tints the other window's status and navigation bars
 * from their given colors toward black, and switches the light-bar appearance off past the
 * midpoint. Everything is recomputed from the captured values on every call.
 */
package im.app.ui.chat

import android.view.Window
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Applies the viewer's window styling for a transition progress: clears the dim and the
 * window animations, blends the given bar colors toward black by [progress], and turns the
 * light bar icons off once [progress] passes one half.
 */
@Suppress("FunctionName")
internal class ViewerWindowStyle(
    private val dimmedWindow: Window?,
    private val statusWindow: Window?,
    private val progress: Float,
    private val insetsController: WindowInsetsControllerCompat?,
    private val lightStatusBars: Boolean,
    private val lightNavBars: Boolean,
    private val statusBarColor: Int?,
    private val navBarColor: Int?
) : () -> Unit {
    override fun invoke() {
        dimmedWindow?.setDimAmount(0f)
        dimmedWindow?.setWindowAnimations(0)
        statusWindow?.let { window ->
            statusBarColor?.let { color -> window.statusBarColor = lerp(Color(color), Color.Black, progress).toArgb() }
            navBarColor?.let { color -> window.navigationBarColor = lerp(Color(color), Color.Black, progress).toArgb() }
        }
        // Above 0.5 the light-bar appearance is forced off for both bars; at 0.5 or below each bar
        // keeps its own flag, so progress 0.6 with lightStatusBars true yields false.
        val darkIcons = progress > .5f
        insetsController?.isAppearanceLightStatusBars = !darkIcons && lightStatusBars
        insetsController?.isAppearanceLightNavigationBars = !darkIcons && lightNavBars
    }
}
