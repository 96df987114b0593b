/*
 * Builds the lazy list for search results grouped by sender: one row per item keyed by senderId,
 * then a footer row. The query, time range, zone, colors, session and resolver go straight to each
 * row.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import im.app.AccountSession
import im.app.ui.theme.ImColors
import im.core.presentation.NameResolver
import java.time.ZoneId

internal class HistorySenderListContent(private val results: HistoryResults, private val function: Function1<Any?, Unit>, private val query: String, private val sinceMillis: Long, private val untilMillis: Long, private val zone: ZoneId, private val colors: ImColors, private val session: AccountSession, private val resolver: NameResolver) : Function1<LazyListScope, Unit> {
    override fun invoke(p0: LazyListScope) {
        val content = p0
        val items = results.items
        // senderId is the row key, so each sender may appear only once in items.
        content.items(items.size, key = { index -> items.get(index).senderId }) { index ->
            HistorySenderItem(items, index, function, query, sinceMillis, untilMillis, zone, colors, session, resolver)
        }
        content.item(key = "footer") { ResultsFooter(results) }
    }
}
