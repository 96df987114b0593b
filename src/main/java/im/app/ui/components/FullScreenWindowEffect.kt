/*
 * A disposable effect opens a dialog window that covers the whole screen and hosts Compose content
 * as a child of the caller's composition. The content and the back action are read from the two
 * states each time they are used, so changing those values updates the dialog without rebuilding
 * it. When the effect leaves the composition, the dialog is dismissed and its composition is
 * disposed.
 */
package im.app.ui.components

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows the content in a full-screen, non-cancelable dialog window that draws behind transparent
 * system bars with the requested bar appearance, and dismisses it when the effect is disposed.
 */
internal class FullScreenWindowEffect(
    private val anchorView: View,
    private val color: Int,
    private val parentCompositionContext: CompositionContext,
    private val state: MutableState<@Composable () -> Unit>,
    private val backPressedState: MutableState<() -> Unit>,
    private val lightStatusBars: Boolean,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        val context = anchorView.context
        val dialog = ComponentDialog(context, android.R.style.Theme_DeviceDefault_NoActionBar)
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(color))
        val composeView = ComposeView(dialog.context).apply {
            // Linking to the parent composition context lets the content see the caller's
            // composition locals.
            setParentCompositionContext(parentCompositionContext)
            // Reading state.value inside the content makes a new value recompose the existing
            // view.
            setContent { state.value() }
        }
        dialog.setContentView(composeView)
        // Being non-cancelable means neither back nor an outside touch closes the dialog on its
        // own. Back goes only to the callback below, which is enabled from the start.
        dialog.setCancelable(false)
        dialog.onBackPressedDispatcher.addCallback(dialog, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressedState.value()
            }
        })
        // Turning off decor fitting lets the content draw under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A zero resource disables the window's open and close animations.
        window.setWindowAnimations(0)
        window.setStatusBarColor(Color.TRANSPARENT)
        window.setNavigationBarColor(Color.TRANSPARENT)
        // Starting from a copy of the current attributes keeps every other setting and changes
        // only these fields.
        window.attributes = WindowManager.LayoutParams().apply {
            copyFrom(window.attributes)
            dimAmount = 0f
            // From API 30, clearing fitInsetsTypes stops the window from being inset by system
            // bars; earlier versions use the no-limits flag instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) fitInsetsTypes = 0 else flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            // From API 28, content may extend into a cutout on the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            this.isAppearanceLightStatusBars = this@FullScreenWindowEffect.lightStatusBars
            // The navigation bar icons use the same light flag as the status bar.
            isAppearanceLightNavigationBars = this@FullScreenWindowEffect.lightStatusBars
        }
        dialog.show()
        // Dismissing the dialog before disposing the composition takes the window down before its
        // content is torn down.
        return p1.onDispose {
            dialog.dismiss()
            composeView.disposeComposition()
        }
    }
}
