/*
 * Confirms one action, keeps its id in acting during the call, and returns the result; errors
 * reach the caller.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantAction

internal suspend fun AssistantViewModel.confirmAllAction(action: AssistantAction): AssistantAction {
        acting.add(action.id)
        try {
            return api.confirmAction(action.id)
        } finally {
            acting.remove(action.id)
        }
}
