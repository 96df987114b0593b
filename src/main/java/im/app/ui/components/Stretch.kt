@file:JvmMultifileClass
@file:JvmName("StretchKt")

package im.app.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Routes the scroll a child leaves over to a stretch overscroll effect (StretchConnection). */
@Composable
fun Modifier.stretchOverscroll(): Modifier {
    val effect = rememberOverscrollEffect() ?: return this
    val connection = remember(effect) { StretchConnection(effect) }
    return this.overscroll(effect).nestedScroll(connection)
}

/** A line of error text in the danger colour, e.g. under a field. */
@Composable
fun InlineError(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(top = 6.dp), color = LocalImColors.current.danger, style = ImType.meta)
}

/**
 * A switch row that shows the new value at once and saves it in [scope]; when the latest save
 * fails the switch goes back to the stored value and [onError] runs (saveAndSettle, settleShown).
 */
@Composable
fun OptimisticSwitchRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    save: suspend (Boolean) -> Unit,
    scope: CoroutineScope,
    onError: (() -> Unit)? = null,
) {
    val c = LocalImColors.current
    val shown = remember { mutableStateOf(checked) }
    // requests[0] numbers the clicks, requests[1] counts the saves in flight.
    val requests = remember { IntArray(2) }
    val latestSave: MutableState<suspend (Boolean) -> Unit> = remember { mutableStateOf(save) }
    latestSave.value = save
    val latestStored = remember { mutableStateOf(checked) }
    latestStored.value = checked
    val latestOnError: MutableState<() -> Unit> = remember { mutableStateOf({}) }
    latestOnError.value = onError ?: {}
    LaunchedEffect(checked) { settleShown(requests, checked, shown) }
    Column(Modifier.fillMaxWidth().background(c.surface)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), color = if (enabled) c.text else c.text4, style = ImType.panel)
            ImSwitch(shown.value, if (!enabled) null else { on ->
                shown.value = on
                val token = ++requests[0]
                requests[1]++
                scope.launch { saveAndSettle(on, requests, token, latestSave, latestStored, shown, latestOnError) }
            })
        }
    }
}

/** Starts an activity for [intent] from [context]. */
fun start(context: Context, intent: Intent) {
    context.startActivity(intent)
}
