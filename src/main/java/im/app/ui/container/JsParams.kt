/*
 * Reading the params object of a bridge call: a key's primitive, string, number, boolean or list.
 * A missing key or JSON null reads as absent; a value of the wrong kind reads as absent too, or as
 * null where the caller must tell it apart (bool, number, ids).
 */
package im.app.ui.container

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

fun prim(key: String, obj: JsonObject): JsonPrimitive? = (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun string(key: String, obj: JsonObject): String? = prim(key, obj)?.takeIf { it.isString }?.content

/** The strings of an array; other items are skipped. */
fun strings(key: String, obj: JsonObject): List<String> =
    (obj[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.orEmpty()

/** A whole number (not a quoted one). */
fun JsonPrimitive.longOf(): Long? = takeIf { !it.isString && it !is JsonNull }?.longOrNull

fun long(key: String, obj: JsonObject): Long? = prim(key, obj)?.longOf()

/** The whole numbers of an array; other items are skipped. */
fun longs(key: String, obj: JsonObject): List<Long> =
    (obj[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOf() }.orEmpty()

fun JsonObject.prim(key: String): JsonPrimitive? = prim(key, this)

fun JsonObject.string(key: String): String? = string(key, this)

fun JsonObject.str(key: String): String? = string(key, this)

fun JsonObject.strings(key: String): List<String> = strings(key, this)

fun JsonObject.long(key: String): Long? = long(key, this)

fun JsonObject.longOf(key: String): Long? = long(key, this)

fun JsonObject.longs(key: String): List<Long> = longs(key, this)

/** [default] when absent, the value when a boolean, null otherwise. */
fun JsonObject.bool(key: String, default: Boolean): Boolean? = when (val el = this[key]) {
    null, is JsonNull -> default
    is JsonPrimitive -> if (el.isString) null else el.booleanOrNull
    else -> null
}

/** [default] when absent, the value when a number, null otherwise. */
fun JsonObject.number(key: String, default: Int): Double? = when (val el = this[key]) {
    null, is JsonNull -> default.toDouble()
    is JsonPrimitive -> if (el.isString) null else el.doubleOrNull
    else -> null
}

/** Empty when absent, the ids when an array of whole numbers, null otherwise. */
fun JsonObject.ids(key: String): List<Long>? = when (val el = this[key]) {
    null, is JsonNull -> emptyList()
    is JsonArray -> el.map { (it as? JsonPrimitive)?.longOf() ?: return null }
    else -> null
}

/** A string value; null becomes JSON null. */
fun s(value: String?): JsonPrimitive = JsonPrimitive(value)

/** An object of the given entries, or null when none of them has a value. */
fun obj(vararg entries: Pair<String, JsonElement?>): JsonObject? =
    entries.filter { it.second != null && it.second !is JsonNull }
        .takeIf { it.isNotEmpty() }
        ?.let { JsonObject(entries.associate { (k, v) -> k to (v ?: JsonNull) }) }
