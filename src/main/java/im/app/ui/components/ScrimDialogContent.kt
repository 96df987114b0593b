/*
 * Renders a dialog's body as a full-screen scrim that centres the given content, with a watermark
 * and toast host layered above both in the outer Box. It reaches the hosting dialog window through
 * the view's parent and, after composition, clears that window's own dim and sets it to resize for
 * the keyboard, so the scrim colour is the only dimming. Taps on the scrim call the current
 * dismiss callback when dismissOnClickOutside is set, while taps landing on the content are
 * consumed before reaching it.
 */
package im.app.ui.components

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import im.app.ui.theme.LocalImColors

@Composable
internal fun ScrimDialogContent(
    dismissOnClickOutside: Boolean,
    currentOnDismiss: MutableState<() -> Unit>,
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    // Null when the view's parent is not a DialogWindowProvider, in which case the window patch
    // does nothing.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // Patch the hosting dialog window: drop its default dim and let it
    // resize for the IME.
    val windowFlagsPatch = remember(dialogWindow, view) {
        {
            dialogWindow?.apply {
                setDimAmount(0f)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                @Suppress("DEPRECATION")
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
    }
    // SideEffect runs after every successful composition, so the flags are reapplied on each
    // recomposition.
    SideEffect { windowFlagsPatch() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val colors = LocalImColors.current
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrimModal)
                .pointerInput(dismissOnClickOutside) {
                    // Reading the callback from the MutableState at tap time picks up the newest
                    // one without restarting this handler, which restarts only when the flag
                    // changes.
                    detectTapGestures { if (dismissOnClickOutside) currentOnDismiss.value() }
                }
                .imePadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Swallows taps on the content so they don't reach the scrim.
            Box(
                modifier = Modifier.pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
        // Watermark overlay drawn above the dialog content.
        PopupWatermark()

        // Toast host bound to the Toasts singleton.
        ToastHost()
    }
}
