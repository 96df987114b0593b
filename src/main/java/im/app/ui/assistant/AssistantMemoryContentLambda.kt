/*
 * Supplies the lazy-list body for the memory change history, turning each ChangeRow into either a
 * caption header or a ChangeCardView with an undo callback. All undo taps share the busy flag, so
 * only one undo coroutine runs at a time, and undo gets list, reload and busy so it can update
 * them when it finishes. A fixed "end" item adds bottom spacing after every row.
 */
package im.app.ui.assistant

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.AssistantMemoryUi
import im.data.network.AssistantApi

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Memory change timeline grouped by day: a header row per day, then one card per change.
internal class AssistantMemoryContentLambda(private val builder: List<ChangeRow>, private val colors: ImColors, private val now: Long, private val zone: ZoneId?, private val scope: CoroutineScope, private val api: AssistantApi, private val onUndone: () -> Unit, private val onOff: () -> Unit, private val openSession: (Any?) -> Unit, private val busy: MutableState<Boolean>, private val list: SnapshotStateList<ChangeRow>, private val reload: MutableIntState) : Function1<LazyListScope, Unit> {
    override operator fun invoke(input: LazyListScope) {
        // Each row's key is its hashCode, so Compose can keep a card's remembered state when rows
        // move.
        input.items(builder, key = { row -> row.hashCode() }) { row ->
            when (row) {
                is ChangeRow.Day -> {
                    Text(
                        row.text,
                        Modifier.padding(PAGE_GUTTER, 14.dp, PAGE_GUTTER, 8.dp),
                        color = colors.text3,
                        style = ImType.caption.copy(fontWeight = FontWeight(600))
                    )
                }
                is ChangeRow.Item -> {
                    val card = row.card
                    // The handler is rebuilt only when scope, api, the callbacks or row change,
                    // and busy is read at tap time rather than captured.
                    val onUndo = remember(scope, api, onUndone, onOff, row) {
                        {
                            // Ignore taps while an undo is still running.
                            if (!busy.value) {
                                // Set before launching, so a second tap that arrives before the
                                // coroutine starts is already rejected.
                                busy.value = true
                                scope.launch { when (AssistantMemoryUi.invert(api, card.ids)) { AssistantMemoryUi.Invert.Ok -> { reload.intValue++; onUndone() }; AssistantMemoryUi.Invert.Gone -> reload.intValue++; AssistantMemoryUi.Invert.Offline -> onOff() }; busy.value = false }
                            }
                        }
                    }
                    // zone is nullable in the constructor but asserted here, so it must be set
                    // whenever an Item row is shown.
                    ChangeCardView(card, now, zone!!, onUndo, openSession)
                }
            }
        }
        input.item("end") {
            Spacer(Modifier.height(PAGE_GUTTER))
        }
    }
}
