/*
 * Closes one account session in a fixed order. It resets notification and new-message tracking,
 * decides whether a parked deep link survives, and tears down services on the main thread. It then
 * flushes reads, stops the connection, and cancels and joins the session scope. Alarms and parked
 * reminder and calendar links are dropped after that, and the room is closed last.
 */
package im.app

import im.app.calendar.CalendarReminders
import im.app.notify.MessageNotifications
import im.app.reminders.MessageReminderAlarms
import im.core.presentation.NewMessageDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * Closes this account session: resets notification state, tears down services,
 * stops the client and the session scope, and closes the room.
 */
internal suspend fun AccountSession.cleanupOnClose() {

    // Reset in-process notification and new-message tracking for this account.
    synchronized(notifier.activeLock) {
        // Reset under activeLock so other holders of that lock never see a half-cleared state.
        notifier.active.clear()
        notifier.summaryCount = -1
    }
    MessageNotifications.cancelAll(notifier.context)
    val detector = notifier.detector as NewMessageDetector
    detector.lastSeq.clear()
    detector.primed = false

    // Keep a parked deep link only if it targets another account that is still known.
    val appGraph = notifier.app.graph
    // Known uids are the cached active sessions' identities plus every stored account's
    // identities, and a missing cache adds nothing.
    val activeUids = appGraph.sessions.cached?.identities?.map { it.session.userId }.orEmpty()
    val storedUids = appGraph.others.current().items.flatMap { account ->
        account.stored?.identities?.map { it.session.userId }.orEmpty()
    }
    val knownUids = activeUids + storedUids
    val parkedUid = notifier.app.pendingOpenUid.value
    val ownUid = (notifier.account as AccountSession).userId
    // Example: a parked uid equal to this account's uid clears both parked ids, while a parked uid
    // found in another stored account is kept.
    if (parkedUid == null || parkedUid <= 0L || parkedUid == ownUid || parkedUid !in knownUids) {
        notifier.app.pendingOpenCid.value = null
        notifier.app.pendingOpenUid.value = null
    }
    // From here the audio player reports no call, because the call manager is torn down next.
    graph.audioPlayer.inCall = { false }
    // Tear down services and ViewModels on the main thread.
    withContext(Dispatchers.Main) { tearDownServices() }
    // Pending reads are flushed while the client still runs, and only then is the connection
    // stopped.
    safely("flush read before stop") { client.sync.flushRead(null) }
    connection.stop()
    // Cancel the session scope and wait for its children.
    scope.coroutineContext.job.cancelAndJoin()
    // Cancelled again after the join, so a notification posted by a finishing child is removed
    // too.
    runCatching { MessageNotifications.cancelAll(appContext) }
    // Drop every account-scoped calendar alarm.
    runCatching { CalendarReminders.cancelAll(appContext) }
    // Cancel this user's scheduled message reminders.
    runCatching { MessageReminderAlarms.cancelAll(appContext, userId) }
    // Drop any parked reminder deep link.
    (appContext as? ImApplication)?.pendingOpenReminder?.value = null
    // Drop any parked calendar deep link.
    (appContext as? ImApplication)?.pendingOpenEvent?.value = null
    // The room closes only after every session coroutine has been joined.
    room.close()
}
