/*
 * Reads a migration code back from the text of its QR code: "imqr://migrate/" and URL-safe Base64
 * (no padding) of the JSON that MigrateController.startDisplay packs. Anything else gives null.
 */
package im.app.migrate

import im.core.sync.migrate.MigrateCode
import im.core.sync.migrate.MigrateRole
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** 扫到的迁移码；不是迁移码时为 null。 */
fun parse(text: String): MigrateCode? = runCatching {
    val raw = text.trim()
    if (!raw.startsWith("imqr://migrate/")) return null
    val json = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(raw.removePrefix("imqr://migrate/")), Charsets.UTF_8)) as JsonObject
    val role = json["role"]!!.jsonPrimitive.content
    MigrateCode(
        json["hosts"]!!.jsonArray.map { it.jsonPrimitive.content },
        json["port"]!!.jsonPrimitive.int,
        Base64.getUrlDecoder().decode(json["key"]!!.jsonPrimitive.content),
        json["uid"]!!.jsonPrimitive.long,
        json["srv"]!!.jsonPrimitive.content,
        MigrateRole.entries.first { it.wire == role },
        json["name"]?.jsonPrimitive?.content.orEmpty(),
        json["exp"]!!.jsonPrimitive.long,
        json["v"]!!.jsonPrimitive.int,
    )
}.getOrNull()
