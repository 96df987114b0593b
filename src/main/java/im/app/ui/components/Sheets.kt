/*
 * One Animatable, progress, runs from 0 (hidden) to 1 (open) and drives everything. It sets the
 * sheet's vertical offset, the scrim alpha inside the dialog and, through ScrimSystemBars, the
 * tint of the host activity's status and navigation bars. Opening waits until the sheet has been
 * measured once. Dragging snaps progress directly. Releasing either springs back to 1 or slides to
 * 0 and then calls onDismiss. The bar colors return to their saved values only when
 * ScrimSystemBars leaves composition.
 */
package im.app.ui.components

import android.app.Activity
import android.os.Build
import android.view.WindowManager

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

import im.app.SystemChrome
import im.app.ui.theme.LocalImColors

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

// Bottom sheet shown in its own dialog window, with a scrim that fades in
// with the sheet and tints the host window's system bars.
// Sheet enter/dismiss easing
val SHEET_IN = CubicBezierEasing(.2f, .85f, .25f, 1f)
/**
 * Its control points sit low at the start, so the exit begins slowly and speeds up as the sheet
 * leaves.
 */
val SHEET_OUT = CubicBezierEasing(.4f, 0f, .9f, .5f)

/**
 * With dismissible false, neither the drag handler nor the dialog's dismiss request can close the
 * sheet, but content can still call animateDismiss. With systemBars true, content is padded by the
 * system bar insets.
 */
@Composable
fun ImBottomSheet(
    onDismiss: () -> Unit,
    systemBars: Boolean = true,
    dismissible: Boolean = true,
    content: @Composable ColumnScope.(ImBottomSheetScope) -> Unit
) {
    val colors = LocalImColors.current
    val scrim = colors.scrimModal
    // These are wrapped so the remembered sheetScope and the pointerInput(Unit) block, which are
    // never recreated, still read the latest callback and flag.
    val currentOnDismiss = remember { mutableStateOf<(() -> Unit)?>(onDismiss) }
    currentOnDismiss.value = onDismiss
    val currentDismissible by rememberUpdatedState(dismissible)
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val dismissing = remember { mutableStateOf(false) }
    // This is the drag position built up during a gesture, and null outside one. snapTo runs in a
    // launched coroutine, so progress.value can lag behind the next drag event, and building from
    // target avoids losing deltas.
    var target by remember { mutableStateOf<Float?>(null) }
    var sheetHeight by remember { mutableFloatStateOf(0f) }
    // Despite the name, this holds the last drag delta in pixels rather than a velocity. onDragEnd
    // compares it against 24dp to detect a fling.
    var settleVelocity by remember { mutableFloatStateOf(0f) }
    // It turns true on the first measurement and is never reset, so the opening animation runs
    // only once.
    var prepared by remember { mutableStateOf(false) }
    // slides the sheet out once, then reports the dismissal; later calls are ignored while the
    // exit animation runs, so onDismiss is reported at most once per sheet.
    val sheetScope = remember { SheetScope(currentOnDismiss, scope, dismissing, progress) }
    // The lambda is read inside a snapshotFlow, so the bar tint follows every frame of progress.
    ScrimSystemBars(scrim) { progress.value }
    // This is the host's density, captured outside the dialog and provided again inside it.
    val dialogDensity = LocalDensity.current
    Dialog(
        onDismissRequest = { if (currentDismissible) sheetScope.dismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val view = LocalView.current
        // This prefers the dialog's own window and falls back to the activity window when the view
        // is not hosted by a dialog.
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: (view.context as? Activity)?.window

        // the dialog window draws no dim or animation of its own; the sheet does both
        SideEffect {
            window?.apply {
                setDimAmount(0f)
                setWindowAnimations(0)
                // The soft input mode is changed only on API 30 and later.
                if (Build.VERSION.SDK_INT >= 30) {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                }
                WindowCompat.getInsetsController(this, view).apply {
                    // Bar icons are drawn dark when SystemChrome reports a light theme, and light
                    // otherwise.
                    isAppearanceLightStatusBars = !SystemChrome.getDark()
                    isAppearanceLightNavigationBars = !SystemChrome.getDark()
                }
            }
        }

        CompositionLocalProvider(LocalDensity provides dialogDensity) {
            // open once the sheet has been measured
            LaunchedEffect(prepared) {
                if (prepared) {
                    progress.animateTo(1f, tween(300, easing = SHEET_IN))
                }
            }
            // The scrim's alpha scales with progress. For example, a scrim alpha of 0.5 at
            // progress 0.4 draws with alpha 0.2.
            Box(Modifier.fillMaxSize().background(scrim.copy(alpha = scrim.alpha * progress.value)))
            Box(Modifier.fillMaxSize()) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .onSizeChanged {
                            // A sheet 800 px tall at progress 0.25 is pushed down 600 px, and at
                            // progress 1 it sits in place.
                            sheetHeight = it.height.toFloat()
                            prepared = true
                        }
                        .offset { IntOffset(0, (sheetHeight * (1f - progress.value)).roundToInt()) }
                        .graphicsLayer {
                            // Before the first measurement, sheetHeight is 0 and the offset would
                            // show the sheet fully open, so it stays invisible until then.
                            alpha = if (prepared) 1f else 0f
                        }
                        .then(if (dismissible) Modifier.pointerInput(Unit) {
                            // quick fling or a drag past the threshold dismisses, otherwise the sheet springs back
                            detectVerticalDragGestures(
                                onVerticalDrag = { change, dy ->
                                    if (sheetHeight > 0f && !dismissing.value) {
                                        change.consume()
                                        // A downward delta lowers progress. For example, starting
                                        // from 1 on an 800 px sheet, dy 200 gives 0.75. The result
                                        // is clamped to 0..1.
                                        val next = ((target ?: progress.value) - dy / sheetHeight).coerceIn(0f, 1f)
                                        target = next
                                        settleVelocity = dy
                                        scope.launch {
                                            progress.snapTo(next)
                                        }
                                    }
                                },
                                onDragEnd = {
                                    val fling = settleVelocity > with(density) { 24.dp.toPx() }
                                    target = null
                                    settleVelocity = 0f
                                    if (currentDismissible && (fling || progress.value < 0.38f)) {
                                        // The sheet is dismissed on a fling, or when less than 38%
                                        // of it is showing. For example, a 1000 px sheet must be
                                        // dragged down more than 620 px.
                                        sheetScope.dismiss()
                                    } else {
                                        scope.launch {
                                            // The spring returns the sheet to fully open with some
                                            // bounce, and it stops once within 0.001 of the
                                            // target.
                                            progress.animateTo(1f, spring(dampingRatio = .7f, stiffness = 600f, visibilityThreshold = .001f))
                                        }
                                    }
                                },
                                onDragCancel = {
                                    target = null
                                    settleVelocity = 0f
                                }
                            )
                        } else Modifier)
                        .then(if (systemBars) Modifier.windowInsetsPadding(WindowInsets.systemBars) else Modifier)
                ) { Column(Modifier.fillMaxWidth().clip(ImSheetShape).background(colors.surface)) { content(sheetScope) } }
            }
        }
    }
}

// Tints the host window's bars with the scrim as it fades in; restores the original colors on dispose
@Suppress("DEPRECATION")
@Composable
fun ScrimSystemBars(
    scrim: Color,
    amount: () -> Float
) {
    // This composable is called outside the Dialog, so this is the host activity's window, not the
    // dialog's.
    val window = (LocalView.current.context as? Activity)?.window
    // The colors are saved once per window, before any tint is applied, so dispose restores the
    // untinted colors.
    val originalStatus = remember(window) { window?.statusBarColor }
    val originalNavigation = remember(window) { window?.navigationBarColor }
    LaunchedEffect(window) {
        if (window == null) return@LaunchedEffect
        // Each new progress value recolors both bars. For example, a scrim alpha of 0.6 at
        // fraction 0.5 composites a 0.3-alpha scrim over the saved color.
        snapshotFlow { amount() }.collect { fraction ->
            val tint = scrim.copy(alpha = scrim.alpha * fraction)
            if (originalStatus != null) {
                window.statusBarColor = tint.compositeOver(Color(originalStatus)).toArgb()
            }
            if (originalNavigation != null) {
                window.navigationBarColor = tint.compositeOver(Color(originalNavigation)).toArgb()
            }
        }
    }
    // The saved colors are put back when the composable leaves composition or the window changes,
    // whatever the last tint was.
    DisposableEffect(window) {
        onDispose {
            if (window != null) {
                if (originalStatus != null) {
                    window.statusBarColor = originalStatus
                }
                if (originalNavigation != null) {
                    window.navigationBarColor = originalNavigation
                }
            }
        }
    }
}
