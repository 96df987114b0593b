/*
 * Applies each notification, one at a time in stream order, through the session's collector.
 */
package im.app

/**
 * Collects the client's notification stream for the lifetime of this session.
 */
internal suspend fun AccountSession.collectNotifications(): Nothing {
    client.notifications.collect { notification ->
        AccountSessionCollector(this, AccountSessionCollector.KIND_HANDLE_NOTIFY).emit(notification)
    }
}
