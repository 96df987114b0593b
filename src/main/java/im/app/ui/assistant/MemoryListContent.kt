/*
 * Fills a lazy list from a prepared sequence of MemRow entries and draws each kind of row as its
 * own item. The rows decide which items appear and in what order; this class only maps each kind
 * to a composable. Items are keyed by row.key so the list keeps item state across changes. Card
 * handlers are remembered per row, so a card reuses its lambdas while its row and handler stay
 * equal. A trailing spacer item follows the rows when the query is non-blank or the memory list is
 * empty.
 */
package im.app.ui.assistant

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.EmptyState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SearchField
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.AssistantMemoryUi
import im.core.protocol.AssistantMemory
import java.time.ZoneId

internal class MemoryListContent(
    private val builder: List<MemRow>,
    private val query: String,
    private val list: SnapshotStateList<AssistantMemory>,
    private val onQuery: (String) -> Unit,
    private val unseen: Int,
    private val onChanges: () -> Unit,
    private val category: AssistantMemoryUi.Category?,
    private val onSelect: (AssistantMemoryUi.Category?) -> Unit,
    private val colors: ImColors,
    private val openId: Long,
    private val zone: ZoneId,
    private val onToggle: (Long) -> Unit,
    private val onEdit: (AssistantMemory) -> Unit,
    private val onPin: (AssistantMemory) -> Unit,
    private val onDelete: (AssistantMemory) -> Unit,
    private val openSession: (AssistantMemory) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Called with the list's scope each time the lazy list content is built, so every item reads
     * the values captured in this instance.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // Keys must be unique within builder, because the lazy list rejects duplicate keys.
        lazyListScope.items(builder, key = { row -> row.key }) { row ->
            when (row) {
                MemRow.Search -> SearchField(
                    query,
                    onQuery,
                    "\u641c\u7d22\u8bb0\u5fc6",
                    Modifier.fillMaxWidth().padding(start = PAGE_GUTTER, top = 2.dp, end = PAGE_GUTTER)
                )
                // Drawn only where builder holds a Notice row; it gets the raw unseen count and
                // onChanges.
                MemRow.Notice -> UnseenNotice(unseen, onChanges)
                // Filters get the whole memory list rather than the rows, plus the current
                // category; a pick goes to onSelect.
                MemRow.Filters -> CategoryFilters(list, category, onSelect)
                // fillParentMaxHeight makes the empty state take the full viewport height of the
                // lazy list.
                MemRow.Empty -> EmptyState(
                    R.drawable.ic_bookmark,
                    "\u8fd8\u6ca1\u6709\u8bb0\u5fc6",
                    modifier = Modifier.fillParentMaxHeight()
                )
                // A centered caption pushed 48dp below the rows above it.
                MemRow.NoResult -> Text(
                    "\u6ca1\u6709\u627e\u5230",
                    Modifier.fillMaxWidth().padding(top = 48.dp),
                    color = colors.text3,
                    textAlign = TextAlign.Center,
                    style = ImType.caption
                )
                is MemRow.Card -> {
                    val memory = row.memory
                    // Only the card whose id equals openId is drawn open. For example, openId 42
                    // opens just memory 42, and an openId matching no memory leaves every card
                    // closed.
                    val open = memory.id == openId
                    // Each handler is remembered with the row as a key, so a new lambda is made
                    // only when the handler or the row changes. openSession is passed as is, since
                    // it already takes the memory.
                    MemoryCard(
                        memory,
                        open,
                        zone,
                        remember(onToggle, row) { { onToggle(row.memory.id) } },
                        remember(onEdit, row) { { onEdit(row.memory) } },
                        remember(onPin, row) { { onPin(row.memory) } },
                        remember(onDelete, row) { { onDelete(row.memory) } },
                        openSession,
                    )
                }
                // The footer applies navigationBarsPadding itself.
                MemRow.Footer -> Text(
                    "\u53ea\u6709\u4f60\u81ea\u5df1\u80fd\u770b\u5230\uff0c\u7ba1\u7406\u5458\u770b\u4e0d\u5230",
                    Modifier.fillMaxWidth()
                        .padding(start = PAGE_GUTTER, top = 16.dp, end = PAGE_GUTTER, bottom = 20.dp)
                        .navigationBarsPadding(),
                    color = colors.text3,
                    textAlign = TextAlign.Center,
                    style = ImType.note
                )
            }
        }
        // Without the footer row the list still needs room at the bottom.
        if (query.isNotBlank() || list.isEmpty()) {
            // The fixed key must differ from every row.key, or the lazy list sees a duplicate.
            lazyListScope.item(key = "bottom-space") {
                Spacer(Modifier.navigationBarsPadding())
            }
        }
    }
}
