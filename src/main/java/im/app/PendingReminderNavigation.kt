/*
 * Navigates once to a pending reminder's chat, clearing the stored request first.
 */
package im.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

fun navigateToPendingReminder(
    app: ImApplication,
    nav: NavHostController,
    pendingReminder: State<Pair<Long, Long>?>,
) {
    val (chatId, messageId) = pendingReminder.value ?: return
    app.pendingOpenReminder.value = null
    // A messageId of 0 or less skips the jump: (5, 0) gives "chat/5".
    nav.navigate(if (messageId > 0) "chat/$chatId?at=$messageId" else "chat/$chatId") { launchSingleTop = true }
}
