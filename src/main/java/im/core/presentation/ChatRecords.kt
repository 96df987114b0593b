/*
 * Converts the items of a forwarded chat record into what the UI shows: display kinds, plain
 * texts, preview lines, thumbnail sizes and image-viewer entries. asMessage wraps an item as a
 * sent message so that the summary and viewer code for ordinary messages can take it. kindOf's
 * classification decides which items viewerImages turns into entries. depth and itemTexts descend
 * into nested records, while previewLines and viewerImages read a single level only. The object
 * holds no mutable state.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.protocol.ChatRecordContent
import im.core.protocol.ChatRecordItem
import im.core.protocol.ChatRecordSource
import im.core.protocol.ChatRecordUser
import im.core.protocol.ProtocolJson
import im.core.protocol.FileContent
import im.core.protocol.ImageContent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.time.LocalDate
import java.time.ZoneOffset

object ChatRecords {
    /** 可以合并进聊天记录的消息类型。 */
    val MERGEABLE_TYPES: Set<String> = setOf("text", "image", "file", "audio", "location", "card", "chat_record")

    /** 东八区（UTC+8）。 */
    val ZONE: ZoneOffset = ZoneOffset.ofHours(8)

    /** 把记录明细项包装成一条已发送的普通消息，供摘要与查看器使用。 */
    fun asMessage(item: ChatRecordItem): Message = Message(
        cid = 0L,
        clientMsgId = "record-${item.senderId}-${item.ts}",
        content = item.content.toString(),
        status = MessageStatus.NORMAL,
        sendStatus = SendStatus.SENT,
        senderId = item.senderId,
        type = item.type,
        ts = item.ts,
        createdAt = item.ts,
    )

    /** 解析聊天记录的内容；畸形的部分按空值处理。 */
    fun parse(json: String): ChatRecordContent =
        parse(runCatching { ProtocolJson.parseToJsonElement(json) }.getOrElse { JsonObject(emptyMap()) })

    fun parse(content: JsonElement): ChatRecordContent {
        val obj = content as? JsonObject ?: JsonObject(emptyMap())
        val users = (obj["users"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
            ChatRecordUser(CardUi.long("user_id", it), CardUi.string("name", it), CardUi.string("avatar", it))
        }
        val items = (obj["items"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
            ChatRecordItem(CardUi.long("sender_id", it), CardUi.long("ts", it), CardUi.string("type", it), it["content"] ?: JsonObject(emptyMap()))
        }
        return ChatRecordContent(CardUi.string("title", obj), users, items, sourceOf(CardUi.obj("source", obj)))
    }

    /** 聊天记录的来源：合并转发的消息、复制的一条消息或一条收藏；都不是时为 null。 */
    fun sourceOf(obj: JsonObject): ChatRecordSource? {
        (obj["merge"] as? JsonObject)?.let { merge ->
            val seqs = (merge["seqs"] as? JsonArray).orEmpty().mapNotNullTo(ArrayList()) { (it as? JsonPrimitive)?.longOrNull }
            return ChatRecordSource.Merge(CardUi.long("cid", merge), seqs)
        }
        val copy = obj["copy"] as? JsonObject ?: return null
        return if (copy.containsKey("favorite_id")) ChatRecordSource.CopyFavorite(CardUi.long("favorite_id", copy))
        else ChatRecordSource.CopyMessage(CardUi.long("cid", copy), CardUi.long("msg_seq", copy))
    }

    /** 记录的嵌套层数：自身算一层，再加上最深子记录的层数。 */
    fun depth(content: ChatRecordContent): Int =
        (content.items.filter { it.type == "chat_record" }.maxOfOrNull { depth(parse(it.content)) } ?: 0) + 1

    /** 记录里的文字：文本内容与文件名，子记录递归展开。 */
    fun itemTexts(content: ChatRecordContent): List<String> =
        content.items.flatMap { item ->
            val obj = item.content as? JsonObject ?: JsonObject(emptyMap())
            // Non-object content was swapped for an empty object above, and only text and file
            // items yield a string. A nested record adds all of its own texts in order, so a
            // record holding [text, record[file]] gives two strings.
            when (item.type) {
                "text" -> listOf(CardUi.string("text", obj))
                "file" -> listOf(CardUi.string("name", obj))
                "chat_record" -> itemTexts(parse(obj))
                else -> emptyList()
            }
        }

    /** 明细项的展示形态；文件再按内联视频、可渲染图片、普通文件区分。 */
    fun kindOf(item: ChatRecordItem): RecordItemKind {
        val obj = item.content as? JsonObject ?: JsonObject(emptyMap())
        return when (item.type) {
            "text" -> RecordItemKind.TEXT
            "image" -> RecordItemKind.IMAGE
            "file" -> when {
                // This check comes first, so a file carrying a video object is VIDEO even when its
                // mime or name would render as an image.
                obj["video"] is JsonObject -> RecordItemKind.VIDEO
                // Image-like files become IMAGE, so viewerImages shows them next to real image
                // messages.
                ImageAttachment.renders(item.type, CardUi.string("mime", obj), CardUi.string("name", obj)) ->
                    RecordItemKind.IMAGE
                else -> RecordItemKind.FILE
            }
            "audio" -> RecordItemKind.AUDIO
            "location" -> RecordItemKind.LOCATION
            "card" -> RecordItemKind.CARD
            "chat_record" -> RecordItemKind.CHAT_RECORD
            else -> RecordItemKind.UNSUPPORTED
        }
    }

    /**
     * 把路径编码拆回整数段。非法段（空/负/非数值）整段丢弃。
     */
    fun parsePath(path: String): List<Int> =
        if (path.isBlank()) {
            emptyList()
        } else {
            // Segments are checked one by one: "2.x.-1.5" gives [2, 5], and " 3" is dropped
            // because toIntOrNull rejects spaces.
            path.split('.').mapNotNull { it.toIntOrNull()?.takeIf { n -> n >= 0 } }
        }

    /** 单层记录的 [limit] 行预览："用户名：摘要"（只作用于明细项，非递归展开）。 */
    fun previewLines(record: ChatRecordContent, limit: Int): List<String> =
        record.items.take(limit).map { item ->
            val user = record.user(item.senderId)
            // A missing user and a blank name both fall back to the placeholder; limit must not be
            // negative, or take throws.
            val name = user?.name?.takeIf { it.isNotBlank() } ?: "未知用户"
            "$name：${SummaryFormatter.messageSummary(asMessage(item), false, 0L) { "" }}"
        }

    /** 日期标题：「YYYY年M月D日」。 */
    fun dateRange(date: LocalDate): String = "${date.year}年${date.monthValue}月${date.dayOfMonth}日"

    /** 缩略目标尺寸：按比例缩到长边不超过 maxSide，两边都钳到 min(40, maxSide)~maxSide；尺寸未知时取正方形。 */
    fun thumbSize(w: Int, h: Int, maxSide: Int): Size {
        // A zero or negative dimension means the size is unknown, which gives a maxSide square.
        if (w <= 0 || h <= 0) return Size(maxSide, maxSide)
        // s never exceeds 1, so small images are not enlarged: 800x400 with maxSide 200 gives s =
        // 0.25 and a 200x100 thumbnail.
        val s = minOf(1.0, maxSide.toDouble() / maxOf(w, h))
        // Clamping can change the ratio: 1000x10 at maxSide 200 scales to 200x2, then the short
        // side is raised to 40. With maxSide below 40, both sides equal maxSide.
        val sw = Math.round(w * s).toInt().coerceIn(minOf(40, maxSide), maxSide)
        val sh = Math.round(h * s).toInt().coerceIn(minOf(40, maxSide), maxSide)
        return Size(sw, sh)
    }

    /**
     * 单层记录里的图片（图片消息 + 图片型文件）与视频 → 查看器条目 + 「明细下标→条目下标」映射。
     * 解析失败的明细项跳过。
     */
    fun viewerImages(
        content: ChatRecordContent,
    ): Pair<Map<Int, Int>, List<ViewerImage>> {
        // Maps item index to viewer position: items [text, image, pdf file, video] give {1→0,
        // 3→1}.
        val indexToPosition = mutableMapOf<Int, Int>()
        val viewerImages = mutableListOf<ViewerImage>()
        content.items.forEachIndexed { index, item ->
            val asMessage = asMessage(item)
            val image = when (kindOf(item)) {
                RecordItemKind.IMAGE ->
                    if (item.type == "image") {
                        // A parse failure becomes null, so the item is skipped without throwing.
                        runCatching { ImageContent.parse(item.content) }.getOrNull()?.let { image ->
                            ViewerImage(
                                localId = 0L,
                                msgId = 0L,
                                url = image.url,
                                thumbUrl = image.thumbUrl,
                                width = image.width,
                                height = image.height,
                                source = asMessage,
                            )
                        }
                    } else {
                        // 图片型文件
                        runCatching { FileContent.parse(item.content) }.getOrNull()?.let { file ->
                            ViewerImage(
                                localId = 0L,
                                msgId = 0L,
                                url = file.url,
                                name = file.name,
                                source = asMessage,
                            )
                        }
                    }

                // The fallback message is set by copy after GroupQr.video builds the entry.
                RecordItemKind.VIDEO ->
                    runCatching { FileContent.parse(item.content) }.getOrNull()
                        ?.let { file -> GroupQr.video(0L, 0L, file, "", false) }
                        ?.copy(source = asMessage)

                else -> null
            }
            // Positions come from the list size before the add, so skipped items leave no gaps.
            if (image != null) {
                indexToPosition[index] = viewerImages.size
                viewerImages += image
            }
        }
        return indexToPosition to viewerImages
    }
}
