/*
 * Two fixed section-title items for the emoji grid, created once as top-level values and reused on
 * every recomposition.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** 表情面板的分区标题。 */
internal val recentEmojiTitle: @Composable LazyGridItemScope.() -> Unit = {
    EmojiSectionTitle("最近使用")
}
internal val allEmojiTitle: @Composable LazyGridItemScope.() -> Unit = { EmojiSectionTitle("所有表情") }
