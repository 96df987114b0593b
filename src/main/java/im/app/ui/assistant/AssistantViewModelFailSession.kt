/*
 * Shows the home's running session, if there is one; any failure is ignored.
 */
package im.app.ui.assistant

private suspend fun AssistantViewModel.failSession() {
    runCatching {
        val sessionId = api.home().runningSessionId
        if (sessionId > 0) show(api.session(sessionId))
    }
}
