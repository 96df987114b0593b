/*
 * Clears the bar selection two seconds after each release, unless a new press is active by then.
 */
package im.app.ui.assistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 松手后延迟清除选中项 */
@Composable
internal fun UsageBarsReleaseEffect(
    released: MutableIntState,
    pressing: MutableState<Boolean>,
    selected: MutableIntState,
) {
    // A new release value restarts this effect and cancels the pending clear.
    LaunchedEffect(released.intValue) {
        if (released.intValue == 0) return@LaunchedEffect
        delay(2000)
        if (!pressing.value) selected.intValue = -1
    }
}
