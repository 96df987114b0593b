/*
 * Draws a bottom sheet inside a dialog window. The window is set to draw behind the system bars, a
 * scrim fades in with progress, and the sheet column slides up with progress and follows the drag
 * offset. Its bottom padding tracks the keyboard while the sheet holds focus, and the navigation
 * bar otherwise. Every piece of state is shared through the constructor and changed here. The
 * entrance animation waits until the sheet is measured. When closing turns true, the bottom inset
 * is frozen before focus is cleared and the keyboard hidden, so the sheet does not drop while it
 * closes.
 */
package im.app.ui.components

import android.graphics.Color
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onInterceptKeyBeforeSoftKeyboard
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import im.app.ui.theme.LocalImColors
import kotlinx.coroutines.flow.first

/**
 * Holds no state of its own: whatever it reads and writes comes through the constructor, so every
 * recomposition of invoke works on the same holders.
 */
internal class ImBottomSheetContent(
    private val density: Density,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val sheetFocused: MutableState<Boolean>,
    private val closing: MutableState<Boolean>,
    private val frozenBottom: MutableState<Int?>,
    private val sheetHeight: MutableFloatState,
    private val scrim: androidx.compose.ui.graphics.Color,
    private val dismissOnScrim: Boolean,
    private val cancelableState: MutableState<Boolean>,
    private val cancelable: Boolean,
    private val sheetScope: ImBottomSheetScope,
    private val drag: MutableFloatState,
    private val content: @Composable ColumnScope.(ImBottomSheetScope) -> Unit,
) : @Composable () -> Unit {

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun invoke() {
        val view = LocalView.current
        // The window is null when the view's parent is not a DialogWindowProvider, and then the
        // side effect returns without changing anything.
        val window = (view.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful composition, so these window settings are applied
        // again on each recomposition.
        SideEffect {
            WindowCompat.setDecorFitsSystemWindows(window ?: return@SideEffect, false)
            // Setting both appearance flags to false asks for light system bar icons, which suit
            // the transparent bars over the scrim.
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightStatusBars = false
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightNavigationBars = false
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        // A focused sheet sits above the keyboard, otherwise only above the navigation bar.
        val focusedBottom = maxOf(
            WindowInsets.ime.getBottom(density),
            WindowInsets.navigationBars.getBottom(density)
        )
        val navBottom = WindowInsets.navigationBars.getBottom(density)
        val targetBottom = if (sheetFocused.value) focusedBottom else navBottom
        // rememberUpdatedState lets the long-running effect below read the latest target rather
        // than the value captured in the first composition.
        val keyboardBottom by rememberUpdatedState(targetBottom)

        LaunchedEffect(Unit) {
            snapshotFlow { closing.value }.collect { isClosing ->
                if (isClosing) {
                    // The current bottom is stored before focus is cleared, because clearing focus
                    // and hiding the keyboard would otherwise shrink the target. For example, with
                    // a 900 px keyboard the padding stays at 900 px during the exit.
                    frozenBottom.value = keyboardBottom
                    focus.clearFocus(true)
                    keyboard?.hide()
                }
            }
        }
        LaunchedEffect(Unit) {
            // first suspends until a positive height has been measured, so the slide-in never
            // starts before the column has been laid out.
            snapshotFlow { sheetHeight.value }.first { it > 0f }
            progress.animateTo(1f, tween(easing = SHEET_IN))
        }
        Box(Modifier.fillMaxSize()) {
            Box(
                Modifier.fillMaxSize()
                    .graphicsLayer { alpha = progress.value }
                    .background(scrim, RectangleShape)
                    .pointerInput(dismissOnScrim) {
                        detectTapGestures {
                            // cancelableState is read at tap time, so a change made while the
                            // sheet is shown takes effect right away.
                            if (dismissOnScrim && cancelableState.value) sheetScope.dismiss()
                        }
                    },
            )
            // A frozen bottom keeps the sheet in place while it closes.
            val stableBottom = frozenBottom.value ?: targetBottom
            val navPadding = with(density) { stableBottom.toDp() }
            Column(
                Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth(1f)
                    .onSizeChanged { sheetHeight.value = it.height.toFloat() }
                    .onFocusChanged { sheetFocused.value = it.hasFocus }
                    .onInterceptKeyBeforeSoftKeyboard {
                        if (it.key == Key.Back && it.type == KeyEventType.KeyUp && cancelableState.value)
                            sheetScope.dismiss()
                        // Returning false passes the key on, and dismissing only on KeyUp reacts
                        // once per press of Back.
                        false
                    }
                    .graphicsLayer {
                        // Clamping keeps the easing input within 0 to 1 even if progress goes
                        // outside it.
                        val clamped = progress.value
                            .coerceIn(0f, 1f)
                        // With an easing that maps 0 to 0 and 1 to 1, full progress gives no
                        // entrance offset and a drag weight of 1. Lower progress pushes the sheet
                        // down by up to its height and scales the drag down to 0.65 at most.
                        translationY = size.height * SHEET_IN.transform(1f - clamped) +
                            drag.value * (1f - 0.35f * (1f - SHEET_IN.transform(clamped)))
                    }
                    .clip(ImSheetShape)
                    .background(LocalImColors.current.surface, RectangleShape)
                    // Keeps touches on the sheet from reaching the scrim.
                    .pointerInput(Unit) {}
                    .draggable(
                        state = rememberDraggableState { delta ->
                            if (closing.value) return@rememberDraggableState
                            // The offset never goes below zero: 10 px plus a −30 px delta gives 0,
                            // so the sheet cannot be lifted above its rest position.
                            drag.value = (drag.value + delta).coerceAtLeast(0f)
                        },
                        enabled = cancelable,
                        orientation = Orientation.Vertical,
                        startDragImmediately = false,
                        onDragStopped = remember { SheetDragEnd(sheetScope, drag, sheetHeight) },
                    )
                    .padding(
                        bottom = navPadding,
                    ),
            ) {
                content(sheetScope)
            }
            // These are drawn after the sheet in the Box, so they appear above both the scrim and
            // the sheet.
            PopupWatermark()
            ToastHost()
        }
    }
}
