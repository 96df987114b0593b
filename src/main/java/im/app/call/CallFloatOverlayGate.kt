/*
 * Decides whether the call or meeting overlay may appear by combining visibility, current phase
 * and the system overlay permission into one Boolean.
 */
package im.app.call

import android.content.Context
import android.provider.Settings

import im.app.meeting.MeetingManager

/** 最小化且未结束的通话/会议，在已授予悬浮窗权限时才显示浮层；前后台值只用于触发重新判定 */
internal class CallFloatOverlayGate(
    private val window: FloatWindow,
) {
    /**
     * && short-circuits, so a hidden or missing call returns false without querying the overlay
     * permission.
     */
    internal suspend fun canShowCall(
        ui: CallManager.Ui?,
        visible: Boolean,
        @Suppress("UNUSED_PARAMETER") foreground: Int,
    ): Boolean = visible &&
        ui != null &&
        ui.phase != CallManager.Phase.ENDED &&
        Settings.canDrawOverlays(window.context)

    /**
     * The same rule applies to meetings, where LOST marks the finished phase.
     */
    internal suspend fun canShowMeeting(
        ui: MeetingManager.Ui?,
        visible: Boolean,
        @Suppress("UNUSED_PARAMETER") foreground: Int,
    ): Boolean = visible &&
        ui != null &&
        ui.phase != MeetingManager.Phase.LOST &&
        Settings.canDrawOverlays(window.context)
}
