/*
 * Starts a one-shot load side effect tied to the gap divider's composition.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Runs [onLoad] once when the gap divider enters the composition. */
@Composable
internal fun GapDividerLoad(
    onLoad: () -> Unit,
) {
    // Keyed on Unit, so recomposition doesn't rerun it, but leaving and re-entering composition
    // does.
    LaunchedEffect(Unit) { onLoad() }
}
