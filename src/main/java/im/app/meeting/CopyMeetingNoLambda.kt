/*
 * Copies the meeting number from the captured Ui object to the Compose clipboard and confirms with
 * a toast; both classId values do exactly the same thing.
 */
package im.app.meeting

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import im.app.ui.components.Toasts

class CopyMeetingNoLambda(
    private val manager: ClipboardManager,
    private val ui: MeetingManager.Ui,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                // meetingNo is read when invoked rather than at construction, but always from the
                // Ui instance captured then.
                manager.setText(AnnotatedString(ui.meeting.meetingNo))
                Toasts.show("会议号已复制")
            }
            else -> {
                manager.setText(AnnotatedString(ui.meeting.meetingNo))
                Toasts.show("会议号已复制")
            }
        }
    }
}
