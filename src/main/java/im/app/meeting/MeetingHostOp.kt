/*
 * Runs one host operation with a mark taken before the backend call, then applies the returned
 * meeting and shows the optional success toast. On failure it runs onFail and then the shared
 * error handler.
 */
package im.app.meeting

import im.app.ui.components.Toasts
import im.core.protocol.ServerMeeting

import java.util.concurrent.CancellationException

/** 一次管理员操作：拿 mark → 调后端 → 用本次返回的 meeting 套用；失败时调用 onFail。 */
internal suspend fun MeetingManager.runHostOp(
    call: suspend (Long) -> ServerMeeting,
    ui: MeetingManager.Ui,
    my: Int,
    done: String?,
    onFail: () -> Unit,
) {
    try {
        val mark = nextMark()
        val m = call(ui.meetingId)
        // A stale epoch drops the result silently.
        if (my != epoch) return
        apply(m, mark)
        done?.let(Toasts::show)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (my == epoch) {
            onFail()
            onOpError(e)
        }
    }
}
