/*
 * Composable that renders history results by delegating them unchanged to ResultsFooter.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composable

@Composable
internal fun ResultsFooterItem(results: HistoryResults) = ResultsFooter(results)
