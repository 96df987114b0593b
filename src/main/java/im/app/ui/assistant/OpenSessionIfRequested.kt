/*
 * Negative ids do nothing. 0 starts a new chat, and any other id opens that session unless it is
 * already current. consumeOpen then runs.
 */
package im.app.ui.assistant

suspend fun openSessionIfRequested(openSession: Long, model: AssistantViewModel, consumeOpen: () -> Unit) { if (openSession >= 0) { if (openSession == 0L) model.newChat() else if (openSession != model.sessionId) model.open(openSession); consumeOpen() } }
