/*
 * Saves download history as a JSON array and maps record times to calendar days. encode writes
 * each DownloadRecord as an object and leaves out an empty url. decode reads that text back
 * leniently, so partial entries still load. day turns epoch milliseconds into a date at a fixed
 * UTC+8 offset.
 */
package im.core.presentation

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object Downloads {

  /** 下载按 UTC+8 的日期算天。 */
  val ZONE: ZoneOffset = ZoneOffset.ofHours(8)

  val json: Json =
    Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
    }

  fun day(epochMillis: Long): LocalDate =
    Instant.ofEpochMilli(epochMillis)
      .atOffset(ZONE)
      .toLocalDate()

  // ---- 持久化：url 为空时不写 ----

  fun encode(list: List<DownloadRecord>): String {
    val objects = ArrayList<JsonObject>()
    for (d in list) objects.add(
      buildJsonObject {
        put("id", d.id)
        put("name", d.name)
        put("size", d.size)
        put("mime", d.mime)
        put("at", d.at)
        put("source", d.source)
        put("from", d.from)
        put("loc", d.loc)
        // Leaving the key out loses nothing, because decode turns a missing url back into an empty
        // string.
        if (d.url.isNotEmpty()) put("url", d.url)
      },
    )
    return JsonArray(objects).toString()
  }

  /**
   * Any parse failure gives an empty list instead of an exception. Entries that are not objects,
   * or that lack a string id, are skipped, and missing text fields become empty strings.
   */
  fun decode(raw: String): List<DownloadRecord> =
    runCatching {
      val arr = json.decodeFromString<JsonArray>(raw)
      arr.mapNotNull {
        val obj = it as? JsonObject ?: return@mapNotNull null
        fun str(key: String): String? =
          (obj[key] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
        val id = str("id") ?: return@mapNotNull null
        DownloadRecord(
          id = id,
          name = str("name").orEmpty(),
          size = obj.longNum("size"),
          mime = str("mime").orEmpty(),
          at = obj.longNum("at"),
          source = str("source"),
          from = str("from").orEmpty(),
          loc = str("loc").orEmpty(),
          url = str("url").orEmpty(),
        )
      }
    }.getOrDefault(emptyList())

  /**
   * A size or at value that is missing or not an integer becomes 0.
   */
  private fun JsonObject.longNum(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
}
