/*
 * Exposes server-backed meeting lists as StateFlows: active meetings paired with the user's own
 * state, a paged history, and a pending-invite flag. One coroutine started at construction loads
 * the first history page, then serves refresh requests one at a time, so active refreshes never
 * overlap. History loads are serialized by historyMutex.
 */
package im.app.meeting

import im.core.model.ImLog
import im.core.presentation.MeetingRules
import im.core.presentation.MeetingSelfState
import im.core.protocol.ServerMeeting
import im.data.network.AppApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeetingBoard(
    private val api: AppApi,
    internal val scope: CoroutineScope
) {
    /**
     * Pairs a meeting with the self state computed by MeetingRules.listState.
     */
    data class ActiveItem(val meeting: ServerMeeting, val self: MeetingSelfState)

    data class Active(
        val items: List<ActiveItem> = emptyList(),
        val loaded: Boolean = false,
        val loading: Boolean = false,
        val failed: Boolean = false
    )

    data class History(
        val items: List<ServerMeeting> = emptyList(),
        val cursor: String = "",
        val more: Boolean = false,
        val loaded: Boolean = false,
        val loading: Boolean = false,
        val failed: Boolean = false
    )

    private val _active = MutableStateFlow(Active())
    val active: StateFlow<Active> = _active.asStateFlow()

    private val _history = MutableStateFlow(History())
    val history: StateFlow<History> = _history.asStateFlow()

    private val _hasPendingInvite = MutableStateFlow(false)
    val hasPendingInvite: StateFlow<Boolean> = _hasPendingInvite.asStateFlow()

    /**
     * CONFLATED keeps at most one pending request, so many requestRefresh calls during a refresh
     * lead to just one more.
     */
    internal val refreshRequests = Channel<Unit>(Channel.CONFLATED)
    private val historyMutex = Mutex()

    init {
        scope.launch {
            loadHistory(reset = true)
            // Active meetings are not fetched until the first requestRefresh; a request sent while
            // history loads is held and served afterwards.
            for (request in refreshRequests) refreshActive()
        }
    }

    fun loadMoreHistory() {
        val h = _history.value
        // Checked outside the mutex; loadHistory rechecks more under the lock.
        if (!h.loading && h.more && h.loaded) {
            scope.launch { loadHistory(reset = false) }
        }
    }

    fun requestRefresh() {
        refreshRequests.trySend(Unit)
    }

    /**
     * Removes the meeting locally at once, recomputes the invite flag, then queues a server
     * refresh to confirm.
     */
    fun drop(meetingId: Long) {
        _active.update { s -> s.copy(items = s.items.filter { it.meeting.meetingId != meetingId }) }
        _hasPendingInvite.value = _active.value.items.map { it.self }.contains(MeetingSelfState.INVITED)
        requestRefresh()
    }

    internal suspend fun loadHistory(reset: Boolean) {
        historyMutex.withLock {
            val current = _history.value
            if (!reset && !current.more) return
            _history.value = current.copy(loading = true, failed = false)
            try {
                val page = api.history(if (reset) "" else current.cursor)
                // Appended pages may overlap the ones already shown.
                val items = if (reset) page.items else (current.items + page.items).distinctBy { it.meetingId }
                // A new History clears loading and failed; more stays true only while the next
                // cursor is non-empty.
                _history.value = History(
                    items = items,
                    cursor = page.nextCursor,
                    more = page.nextCursor.isNotEmpty(),
                    loaded = true
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.w("MeetingBoard", "load meeting history failed", e)
                // Items and cursor are kept on failure so the list stays visible.
                _history.update { it.copy(loading = false, failed = true) }
            }
        }
    }

    internal suspend fun refreshActive() {
        _active.update { it.copy(loading = true) }
        try {
            val items = api.active().map { it as ServerMeeting }.map { ActiveItem(it, MeetingRules.listState(it)) }
            // Success replaces the whole state, clearing loading and failed.
            _active.value = Active(items = items, loaded = true)
            _hasPendingInvite.value = items.map { it.self }.contains(MeetingSelfState.INVITED)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.w("MeetingBoard", "refresh active meetings failed", e)
            // The previous items and invite flag are left as they were.
            _active.update { it.copy(loading = false, failed = true) }
        }
    }
}
