/*
 * One shared lazy-list item lambda that shows a HistoryLoadingRow.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val historyLoadingRow: @Composable LazyItemScope.() -> Unit = { HistoryLoadingRow() }
