/*
 * Serializable page of ServerMeeting items plus a cursor; absent fields take defaults.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingPage(
    val items: List<ServerMeeting> = emptyList(),
    val nextCursor: String = "",
)
