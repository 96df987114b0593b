package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A notification event; [payload] defaults to an empty JSON object. */
@Serializable
data class Notify(val event: String, val ts: Long = 0, val payload: JsonElement = JsonObject(emptyMap()))
