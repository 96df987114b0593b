/*
 * Holds one shared Json setup that skips unknown keys, parsing text into JsonElement trees.
 */
package im.core.sync.migrate

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object MigrateJson {
  val json = Json { ignoreUnknownKeys = true }

  fun parse(text: String): JsonElement = json.parseToJsonElement(text)
}
