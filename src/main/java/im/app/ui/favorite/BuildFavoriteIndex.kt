/*
 * Builds one search entry per favorite, in the same order as the input. Each entry pairs the
 * favorite with its kind, a link flag that only text favorites can set, and a list of strings to
 * match against. The strings are text pulled from the content by raw type, followed by the
 * conversation and sender names.
 */
package im.app.ui.favorite

import im.core.model.Favorite
import im.core.presentation.CardUi
import im.core.presentation.ChatRecords
import im.core.presentation.FavoriteIndex
import im.core.presentation.Favorites
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 搜索索引：提取各类收藏的可检索文本。 */
internal fun buildFavoriteIndex(list: List<Favorite>): List<FavoriteIndex> =
    list.map { f ->
        val content = with(Favorites) { f.content() }
        // The kind is derived from the parsed content, separately from the raw f.type that the
        // branches below use.
        val type = with(Favorites) { f.kind(content) }
        // 只对文本收藏判断链接
        val hasLink = if (f.type == "text") {
            val text = CardUi.string("text", content)
            text.contains("http://", ignoreCase = true) ||
                text.contains("https://", ignoreCase = true)
        } else {
            false
        }
        // A chat record adds its title, then the text of each item, in that order.
        val candidate = when (f.type) {
            "text" -> listOf(CardUi.string("text", content))
            "chat_record" ->
                ChatRecords.parse(content).let { rec ->
                    listOf(rec.title) + ChatRecords.itemTexts(rec)
                }
            "card" -> {
                val baseFields = listOf(
                    CardUi.string("title", content),
                    CardUi.string("summary", content),
                )
                // A missing or non-array fields value adds nothing, and elements that are not
                // objects are skipped; e.g. fields [{"value":"a"}, 5] adds only the value from the
                // first element.
                val fieldValues = (content["fields"] as? JsonArray)
                    .orEmpty().mapNotNull { (it as? JsonObject)?.let { o -> CardUi.string("value", o) } }
                baseFields + fieldValues
            }
            "location" -> listOf(CardUi.string("name", content), CardUi.string("address", content))
            "file" -> listOf(CardUi.string("name", content))
            else -> emptyList() // 其余类型：只按来源/发送人检索
        }
        // The conversation and sender names always go last, so types with no extracted text can
        // still be found by source or sender.
        val searchBlob = buildList {
            addAll(candidate)
            add(f.convName)
            add(f.senderName)
        }
        FavoriteIndex(f, type, hasLink, ArrayList(searchBlob))
    }
