/*
 * Shared JSON settings plus helpers that convert a packet's raw payload to typed values and back;
 * every decode failure surfaces as ProtocolException, giving callers one error type.
 */
@file:JvmName("PacketKt")

package im.core.protocol

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull

/** JSON codec used for all protocol payloads: snake_case wire keys for the camelCase properties. */
@OptIn(ExperimentalSerializationApi::class)
val ProtocolJson: Json = Json {
    namingStrategy = JsonNamingStrategy.SnakeCase
    // Payload fields the model lacks are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // Nulls are left out of encoded output; defaults are written, and invalid input falls back
    // to the property's default when decoding.
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true
}

/** Decodes [Packet.data] into [T], throwing [ProtocolException] when the payload is absent or malformed. */
fun <T> Packet.dataAs(serializer: KSerializer<T>): T {
    val element = data ?: throw ProtocolException("packet $cmd has no data")
    // An explicit JSON null counts as missing data, the same as an absent field.
    if (element is JsonNull) throw ProtocolException("packet $cmd has no data")
    return decodeJson(serializer, element)
}

/** Encodes [value] with the canonical [ProtocolJson] instance. */
fun <T> encodeJson(serializer: KSerializer<T>, value: T): JsonElement = ProtocolJson.encodeToJsonElement(serializer, value)

/** Decodes a [JsonElement] into [T] with the canonical [ProtocolJson] instance, translating parse failures to [ProtocolException]. */
fun <T> decodeJson(serializer: KSerializer<T>, element: JsonElement): T = try {
    ProtocolJson.decodeFromJsonElement(serializer, element)
} catch (e: Exception) {
    throw ProtocolException("unexpected payload", e)
} catch (e: StackOverflowError) {
    // Deeply nested input can exhaust the stack while decoding; report it as a protocol error
    throw ProtocolException("payload nested too deep")
}
