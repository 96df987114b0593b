/*
 * Applies each notification, then runs the lifecycle chain, one at a time in stream order.
 */
package im.app

/**
 * Collects the client's notification stream for the lifetime of this session.
 */
internal suspend fun AccountSession.collectNotifications(): Nothing {
    client.notifications.collect { notification ->
        applyNotification(notification)
        lifecycleChain(notification)
    }
}
