/*
 * Jumps the list to its first item without animation.
 */
package im.app.ui.assistant

import androidx.compose.foundation.lazy.LazyListState

suspend fun resetConversationScroll(state: LazyListState) = state.scrollToItem(0)
