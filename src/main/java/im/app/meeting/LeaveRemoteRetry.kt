/*
 * Tells the server about leaving a meeting, retrying other failures after a growing delay.
 */
package im.app.meeting

import im.core.model.ApiException
import im.core.model.ImLog
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * 通知远端退出会议. 最多尝试三次, 失败后按递增间隔重试; 遇到 ApiException 直接停止.
 */
internal suspend fun leaveRemoteRetry(manager: MeetingManager, meetingId: Long) {
    repeat(3) { attempt ->
        try {
            manager.api.leave(meetingId)
            return
        } catch (e: CancellationException) {
            throw e
        } catch (_: ApiException) {
            return
        } catch (e: Exception) {
            ImLog.sink.log('W', "MeetingManager", "leave $meetingId failed (attempt ${attempt + 1})", e)
            // Waits 2 s, then 4 s, then 6 s; the 6 s wait after the third failure still runs
            // before the loop ends.
            delay(2000L * (attempt + 1))
        }
    }
}
