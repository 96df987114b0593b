/*
 * Serializable response holding share results; decodes to an empty list when the field is absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingShareResp(
    val items: List<MeetingShareResult> = emptyList()
)
