package im.app

import im.core.model.Message
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Ensures the message senders are known whenever the message version changes. */
internal suspend fun AccountSession.observeMessages() {
    // Each message version re-reads the newest message of every conversation; consecutive equal
    // maps are dropped, so repeated equal values never reach the collector.
    val msgVersionFlow = db.guarded(
        db.msgVersion.map { latestMessages() }.distinctUntilChanged()
    )
    msgVersionFlow.collect(AccountSessionCollector(this, AccountSessionCollector.KIND_OBSERVE_SENDERS))
}

/** The newest stored message of each conversation, by cid. */
private suspend fun AccountSession.latestMessages(): Map<Long, Message> =
    db.conversations.all().mapNotNull { c -> db.messages.latest(c.cid, 1).lastOrNull()?.let { c.cid to it } }.toMap()
