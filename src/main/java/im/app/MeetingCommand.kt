/*
 * Decodes a meeting command from a notify payload and launches its handling on the meetings scope
 * without waiting for it to finish.
 */
package im.app

import im.app.meeting.onCommand
import im.core.model.ImLog
import im.core.protocol.MeetingCommandPayload
import im.core.protocol.Notify
import im.core.protocol.ProtocolJson
import kotlinx.coroutines.launch

internal suspend fun AccountSession.onMeetingCommand(n: Notify) {
    with(meetings) {
        // Unlike meeting updates, a payload that fails to decode is logged as a warning before it
        // is dropped.
        ProtocolJson.runCatching { decodeFromJsonElement(MeetingCommandPayload.serializer(), n.payload) }
            .onFailure { ImLog.sink.log('W', "MeetingManager", "bad meeting.command payload", it) }
            .getOrNull()?.let { p -> scope.launch { onCommand(p) } }
    }
}
