/*
 * Keeps one app's announcement list as Compose state, loaded from the repository and combined with
 * the current items through GroupQr.merge. All reloads go through a conflated channel that one
 * loop, started by start(), drains. Reminders for this app, and ack or read failures with code
 * 9000, feed that channel. Successful ack and read calls swap the returned item into the list with
 * GroupQr.replace.
 */
package im.app.ui.container

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.app.ui.announce.AnnouncementRepository
import im.core.model.Announcement
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.GroupQr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Holds one app's announcement list.
 */
class AppAnnouncementBoard(private val appId: Long, private val repo: AnnouncementRepository, val scope: CoroutineScope) {
    /**
     * Stays null until the first successful load, and ack and read results are not applied while
     * it is null.
     */
    var items by mutableStateOf<List<Announcement>?>(null)
        private set
    var shown by mutableStateOf<Set<Long>>(emptySet())
    val popupRound = mutableSetOf<Long>()
    // Whether the announcement list is open.
    var listOpen by mutableStateOf(false)
    // The opened announcement's detail page and in-app web page.
    var detailId by mutableStateOf<Long?>(null)
    var webUrl by mutableStateOf<String?>(null)
    /**
     * CONFLATED keeps only one pending signal, so trySend never suspends and many requests during
     * a load yield one follow-up load.
     */
    val requests = Channel<Unit>(Channel.CONFLATED)
    var showing: Long? = null
    var started = false
    private var notifyJob: Job? = null

    /**
     * Any failure other than cancellation is logged and leaves items unchanged, while cancellation
     * is rethrown so the consumer loop ends with its scope.
     */
    private suspend fun load() = try {
        items = GroupQr.merge(repo.listForApp(appId), items.orEmpty())
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ImLog.w("AppAnnouncements", "list app $appId announcements failed", e)
    }

    suspend fun ack(announcementId: Long) {
        // Code 9000 removes the item locally and queues a reload, and any other error reaches the
        // caller.
        try { val r = repo.ack(announcementId); items = items?.let { GroupQr.replace(it, r) } } catch (e: Exception) {
            if (e is ApiException && e.code == 9000) dropGone(announcementId) else throw e   // 9000: announcement is gone
        }
    }

    /** Drops a gone announcement and requests a reload. */
    private fun dropGone(announcementId: Long) { items = items?.filter { it.announcementId != announcementId }; requests.trySend(Unit) }

    // Marks an unread announcement as read.
    fun read(announcementId: Long) {
        val a = items?.firstOrNull { it.announcementId == announcementId } ?: return
        // Unknown or already-read announcements return without a network call.
        if (!a.isUnread) return
        scope.launch { runCatching { repo.read(announcementId) }.onSuccess { r -> items = items?.let { GroupQr.replace(it, r) } }.onFailure { th ->
            if (th is CancellationException) throw th; if (th is ApiException && th.code == 9000) dropGone(announcementId) else ImLog.w("AppAnnouncements", "read $announcementId failed", th)
        } }
    }

    fun start() {
        // A second call would add another consumer loop and another reminder collector.
        if (started) return
        started = true
        scope.launch { loop() }
        scope.launch { buildEmitter() }
        // Queues the initial load.
        requests.trySend(Unit)
    }

    suspend fun loop() {
        // Loads run one at a time, in order, because this single loop consumes the channel.
        for (unit in requests) load()
    }

    /** Reminders for this app trigger a delayed reload. */
    suspend fun buildEmitter() {
        repo.reminders.filter { it.appId == appId }.collect {
            // Each reminder launches its own delayed send, and sends that land while a signal is
            // still pending merge into it.
            scope.launch { delay(300); requests.trySend(Unit) }
        }
    }
}
