/*
 * Parses release-history JSON into ReleaseEntry values. It drops entries it cannot use and returns
 * an empty list instead of throwing on bad input.
 */
package im.core.presentation

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** 版本历史 JSON（`{"releases":[...]}`）的解析。 */
object UpdateHistory {
    private val json = Json { ignoreUnknownKeys = true }

    /** 丢掉缺版本号或版本名的条目，按版本号从新到旧排。畸形文本给空表。 */
    fun parse(text: String): List<ReleaseEntry> {
        // Text that cannot be parsed, or a root that is not an object, gives an empty list.
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return emptyList()
        // A missing releases key, or a value that is not an array, also gives an empty list.
        val items = root["releases"] as? JsonArray ?: return emptyList()
        return items.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            // version_code must be an unquoted JSON number above zero. For example, 12 is kept,
            // while "12" in quotes, 0 and -3 all drop the entry.
            val code = (o["version_code"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
                ?.takeIf { it > 0 } ?: return@mapNotNull null
            // version_name must be a string that is not blank, and it is kept without trimming.
            val name = (o["version_name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Non-string and blank notes are dropped and the rest are trimmed. A missing or
            // non-array notes field gives an empty list.
            val notes = (o["notes"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.takeIf { c -> c.isNotEmpty() } }
                ?: emptyList()
            // forced defaults to false and released_at to 0 when the field is missing or cannot be
            // read.
            ReleaseEntry(
                code, name,
                (o["forced"] as? JsonPrimitive)?.booleanOrNull ?: false,
                (o["released_at"] as? JsonPrimitive)?.longOrNull ?: 0L,
                notes,
            )
        }.sortedWith(ReportsAccusedOfSortedBy(1))
    }
}
