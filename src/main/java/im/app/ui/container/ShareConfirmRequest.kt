/*
 * Carries an app, target conversations, a card and a comment to a confirmation step, which answers
 * through the deferred result.
 */
package im.app.ui.container

import im.core.model.WorkbenchApp
import im.core.protocol.CardContent
import kotlinx.coroutines.CompletableDeferred

/**
 * 一次待确认的分享请求，确认结果经 [result] 交付。
 */
class ShareConfirmRequest(
    val app: WorkbenchApp,
    val targets: List<ConversationInfo>,
    val card: CardContent,
    val comment: String,
) {
    /**
     * Starts uncompleted; waiters suspend until someone completes it with the comment, or null.
     */
    val result: CompletableDeferred<String?> = CompletableDeferred()

    /** 是否已被后来的请求取代。 */
    var superseded: Boolean = false
}
