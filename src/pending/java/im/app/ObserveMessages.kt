package im.app

import kotlinx.coroutines.flow.distinctUntilChanged

/** Ensures the message senders are known whenever the message version changes. */
internal suspend fun AccountSession.observeMessages() {
    // Consecutive equal values are dropped before guarded runs, so repeated equal values never
    // reach it.
    val msgVersionFlow = db.messages.outer.msgVersionFlow()
        .distinctUntilChanged()
        .guarded(db.messages.outer)
    msgVersionFlow.collect(AccountSessionCollector(this, AccountSessionCollector.KIND_OBSERVE_SENDERS))
}
