/*
 * Chooses which screen to compose from an integer kind, passing each the same session, dismiss,
 * action and user-opening callbacks.
 */
package im.app.ui.meeting

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.ui.assistant.AssistantHistoryScreen
import im.app.ui.assistant.AssistantTasksScreen

/**
 * 按 kind 重组会议成员面板或助手任务 / 历史页面。
 */
internal class SessionScreenContent(
    private val session: AccountSession,
    private val onDismiss: () -> Unit,
    private val onAction: () -> Unit,
    private val onUser: (Long?) -> Unit,
    private val kind: Int,
)  {

    @Composable
    operator fun invoke() {
        // Kind 1 shows assistant tasks and 2 shows assistant history; 0 and any unknown value fall
        // back to the meeting members sheet.
        when (kind) {
            0 -> MeetingMembersSheet(session, onDismiss, onAction, onUser)
            1 -> AssistantTasksScreen(session, onDismiss, onAction, onUser)
            2 -> AssistantHistoryScreen(session, onDismiss, onAction, onUser)
            else -> MeetingMembersSheet(session, onDismiss, onAction, onUser)
        }
    }
}
