/*
 * Routes the long connection's call and meeting events to their handlers: "call.updated" carries
 * a CallUpdatedPayload for the call manager, "meeting.command" and "meeting.updated" go to the
 * meeting handlers. Other events are left to the caller.
 */
package im.app.call

import im.app.AccountSession
import im.app.onMeetingCommand
import im.app.onMeetingUpdated
import im.core.model.ImLog
import im.core.protocol.CallUpdatedPayload
import im.core.protocol.Notify
import im.core.protocol.ProtocolJson
import kotlinx.coroutines.launch

/** 通话/会议的长连接事件；返回 false 表示不是这类事件。 */
suspend fun AccountSession.onCallNotify(n: Notify): Boolean {
    when (n.event) {
        "call.updated" -> runCatching { ProtocolJson.decodeFromJsonElement(CallUpdatedPayload.serializer(), n.payload) }
            .onFailure { ImLog.w("CallManager", "bad call.updated payload", it) }
            .getOrNull()?.let { p -> calls.scope.launch { calls.applyNotifiedUpdate(p) } }
        "meeting.command" -> onMeetingCommand(n)
        "meeting.updated" -> onMeetingUpdated(n)
        else -> return false
    }
    return true
}
