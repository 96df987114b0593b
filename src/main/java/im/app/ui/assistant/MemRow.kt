/*
 * Lists the kinds of flat rows the memory screen shows, each carrying a key.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantMemory

/** Modelagem das linhas planas da tela Memória. */
sealed interface MemRow {
    /**
     * Only Card varies: "c-" plus the memory id, so id 7 gives "c-7". No fixed key starts with
     * that prefix, but two cards with the same id share a key.
     */
    val key: String

    data object Search : MemRow { override val key = "search" }

    data object Filters : MemRow { override val key = "filters" }

    data object Notice : MemRow { override val key = "notice" }

    data class Card(val memory: AssistantMemory) : MemRow { override val key = "c-${memory.id}" }

    data object Footer : MemRow { override val key = "footer" }

    data object NoResult : MemRow { override val key = "no-result" }

    data object Empty : MemRow { override val key = "empty" }
}
