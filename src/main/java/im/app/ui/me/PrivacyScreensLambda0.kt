/*
 * Holds one composable lambda class for five account screens. classId picks which screen invoke
 * draws, and the same session, back callback and open callback are passed unchanged to whichever
 * screen runs.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import im.app.ui.assistant.AssistantAppsScreen
import im.app.AccountSession
import im.app.ui.assistant.AssistantUsageScreen
import im.app.ui.meeting.MeetingCreateScreen
import im.app.ui.meeting.MeetingJoinScreen

// Recomposes one of several account screens, picked by classId.
class PrivacyScreensLambda0(private val classId: Int, private val session: AccountSession, private val onBack: () -> Unit, private val onOpen: () -> Unit) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Any classId outside 0 to 3, negative values included, falls through to
        // MeetingJoinScreen.
        when (classId) {
            0 -> PrivacyScreen(session, onBack, onOpen)
            1 -> AssistantAppsScreen(session, onBack, onOpen)
            2 -> AssistantUsageScreen(session, onBack, onOpen)
            3 -> MeetingCreateScreen(session, onBack, onOpen)
            else -> MeetingJoinScreen(session, onBack, onOpen)
        }
    }
}
