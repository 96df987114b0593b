/*
 * Immutable state holders for a meeting list, covering the active meetings and a paged history,
 * where each entry pairs a server meeting with its self state.
 */
package im.app.meeting

import im.core.presentation.MeetingSelfState
import im.core.protocol.ServerMeeting

class MeetingBoard {
    data class ActiveItem(
        val meeting: ServerMeeting,
        val self: MeetingSelfState
    )

    data class Active(
        val items: List<ActiveItem> = emptyList(),
        val loaded: Boolean = false,
        val loading: Boolean = false,
        val failed: Boolean = false
    )

    /**
     * The defaults describe a history not yet fetched: no cursor, and more pages assumed to be
     * available.
     */
    data class History(
        val items: List<ActiveItem> = emptyList(),
        val cursor: String = "",
        val more: Boolean = true,
        val loaded: Boolean = false,
        val loading: Boolean = false,
        val failed: Boolean = false
    )
}
