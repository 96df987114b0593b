/*
 * Decodes a meeting-updated notify payload and launches its handling on the meetings scope, so the
 * caller does not wait for the update.
 */
package im.app

import im.app.meeting.onUpdated
import im.core.protocol.MeetingUpdatedPayload
import im.core.protocol.Notify
import im.core.protocol.ProtocolJson
import kotlinx.coroutines.launch

internal suspend fun AccountSession.onMeetingUpdated(n: Notify) {
    with(meetings) {
        // A payload that fails to decode gives null and is dropped without any log entry.
        runCatching { ProtocolJson.decodeFromJsonElement(MeetingUpdatedPayload.serializer(), n.payload) }.getOrNull()?.let { p ->
            scope.launch { onUpdated(this@with, p) }
        }
    }
}
