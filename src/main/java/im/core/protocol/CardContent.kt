/*
 * Models a card message decoded from JSON. Parse passes the element to decodeJson with the
 * generated serializer. Every property has a default, so absent keys decode to zero, empty or null
 * values.
 */
package im.core.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Both accessors require a positive id and a matching page, so page "drive_node" with id 0 gives
 * null.
 */
@Serializable
data class CardContent(
    val appId: Long = 0,
    val title: String = "",
    val status: CardStatus? = null,
    val fields: List<CardField> = emptyList(),
    val actions: List<CardAction> = emptyList(),
    val summary: String = "",
    @SerialName("native") val native: CardNative? = null,
) {
    // Id of the linked calendar event, or null when the card doesn't point to one.
    val nativeCalendarEventId: Long?
        get() = native?.takeIf { it.page == "calendar_event" && it.id > 0 }?.id

    // Id of the linked drive node, or null when the card doesn't point to one.
    val nativeDriveNodeId: Long?
        get() = native?.takeIf { it.page == "drive_node" && it.id > 0 }?.id

    companion object {
        fun parse(content: JsonElement): CardContent = decodeJson(serializer(), content)
    }
}
