/*
 * Builds the body of a group update (name and notice) and reads optional JSON strings.
 */
package im.data.network

import im.core.protocol.ServerGroup
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Returns null when the key is missing, the value isn't a primitive, or it is a non-string
 * primitive such as a number.
 */
internal fun str(name: String, obj: JsonObject): String? = (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

suspend fun AppApi.update(groupId: Long, name: String? = null, notice: String? = null) =
    http.put("/groups/$groupId", buildJsonObject {
        // Null arguments are left out, so the body carries only the fields being changed.
        name?.let { put("name", it) }
        notice?.let { put("notice", it) }
    }, ServerGroup.serializer())
