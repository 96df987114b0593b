/*
 * Shows the full-screen meeting view and the dialog that asks for permission to draw over other
 * apps. If the meeting is lost, a lost page appears and going back leaves the meeting. Otherwise
 * the live meeting appears, and minimizing either floats it or asks for overlay permission. A
 * watermark always covers both. The caller owns askOverlay: minimizing sets it when permission is
 * missing, and either dialog button clears it.
 */
package im.app.meeting

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import im.app.AccountSession
import im.app.ui.components.AskDialog
import im.app.ui.components.WatermarkLayer

/**
 * 会议全屏内容：会议丢失时显示 [LostPage]，否则显示 [InMeeting]，并在其上叠加水印。
 * [askOverlay] 为真时弹出开启悬浮窗的询问框。
 */
@Composable
internal fun MeetingScreenContent(
    context: Context,
    onClose: () -> Unit,
    current: MeetingManager.Ui,
    account: AccountSession,
    meetings: MeetingManager,
    openUser: (Any) -> Unit,
    watermark: String,
    askOverlay: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxSize()) {
        if (current.phase == MeetingManager.Phase.LOST) {
            // Keyed on meetings and onClose so the lambda is rebuilt only when they change. The
            // code leaves the meeting before closing the screen.
            val onBack = remember(meetings, onClose) {
                {
                    meetings.leave()
                    onClose()
                }
            }
            LostPage(account, current, onBack)
        } else {
            // 缩小会议：有悬浮窗权限时浮到桌面，否则先询问是否去开启。
            val onMinimize = remember(context, meetings, onClose) {
                {
                    // Minimizing needs permission to draw over other apps. Without it, the screen
                    // stays open and only the question dialog is raised.
                    if (Settings.canDrawOverlays(context)) {
                        meetings.minimize()
                        onClose()
                    } else {
                        askOverlay.value = true
                    }
                }
            }
            InMeeting(account, current, onMinimize, openUser)
        }
        WatermarkLayer(text = watermark)
    }

    // The dialog sits outside the Box, so it is drawn over both the meeting content and the
    // watermark.
    if (askOverlay.value) {
        val confirm = remember(context) {
            {
                // Confirming starts the permission request and hides the dialog but keeps the
                // screen open, so the user returns to the meeting.
                context.requestOverlayPermission()
                askOverlay.value = false
            }
        }
        val dismiss = remember(meetings, onClose) {
            {
                // Declining hides the dialog, minimizes the meeting within the app and closes the
                // screen.
                askOverlay.value = false
                meetings.minimize()
                onClose()
            }
        }
        AskDialog(
            title = "开启悬浮窗",
            body = "允许「显示在其他应用上层」后，缩小的会议可以浮在桌面和其他应用上；不开启时只在西克兔里显示。",
            confirm = "去开启",
            onConfirm = confirm,
            onDismiss = dismiss,
            cancel = "暂不",
        )
    }
}
