/*
 * Turns a JSON location payload into coordinates plus name, address and thumbnail URL.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class LocationContent(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val name: String = "",
    val address: String = "",
    val thumbUrl: String = "",
) {
    /**
     * Uses the generated serializer, so absent keys take the defaults, such as 0.0 coordinates.
     */
    companion object { fun parse(content: JsonElement): LocationContent = decodeJson(serializer(), content) }
}
