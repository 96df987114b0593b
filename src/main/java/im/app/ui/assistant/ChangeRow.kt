/*
 * A memory-change list row is either a day header or a change card, and the d- and c- prefixes
 * keep their keys distinct.
 */
package im.app.ui.assistant

import im.core.presentation.AssistantMemoryUi

/** 记忆变更列表行: 日期分组 + 卡片行. */
internal sealed interface ChangeRow {
    val key: String
    data class Day(val text: String) : ChangeRow { override val key = "d-$text" }
    data class Item(val card: AssistantMemoryUi.ChangeCard) : ChangeRow {
        override val key = "c-${card.main.id}"
    }
}
