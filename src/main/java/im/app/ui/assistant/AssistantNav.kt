/*
 * Routes a native card to an assistant screen by its page; unknown pages and non-positive session
 * ids are ignored.
 */
package im.app.ui.assistant

import im.core.protocol.CardNative

class AssistantNav(
    val openSession: (Long) -> Unit,
    val openTasks: () -> Unit,
) {
    fun open(cn: CardNative) {
        when (cn.page) {
            "assistant_session" ->
                if (cn.id > 0) openSession(cn.id)

            "assistant_tasks" -> openTasks()
        }
    }
}
