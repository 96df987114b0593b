/*
 * Presents saved favorites. It can wrap one as a sent Message or classify it by type, using parsed
 * content to split files into finer kinds. It pulls text, card, place, audio and size fields from
 * the JSON content, and strips interactive parts from cards. It also turns error codes and batch
 * results into prompts, with times shown at a fixed UTC+8 offset.
 */
package im.core.presentation

import im.core.model.Favorite
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.protocol.CardContent
import im.core.protocol.ProtocolJson
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 收藏条目的展示辅助 */
object Favorites {

    /**
     * Passed to kind(c) for non-file types, so their content is never parsed.
     */
    val EMPTY: JsonObject = JsonObject(emptyMap())

    val ZONE: ZoneOffset = ZoneOffset.ofHours(8)

    /** 把收藏当成一条已发送的消息展示，clientMsgId 由 favoriteId 拼出 */
    fun Favorite.asMessage(): Message = Message(
        cid = cid,
        msgSeq = msgSeq,
        clientMsgId = "favorite-$favoriteId",
        senderId = senderId,
        type = type,
        content = content,
        status = MessageStatus.NORMAL,
        sendStatus = SendStatus.SENT,
        ts = ts,
        createdAt = createdAt,
    )

    /**
     * Each accessor calls this again, so code needing several fields can parse once and pass the
     * object to the overloads that take a JsonObject.
     */
    fun Favorite.content(): JsonObject = SummaryFormatter.parse(content)

    /** 只有文件类型才需要解析内容来细分 */
    fun Favorite.kind(): FavoriteKind = kind(if (type == "file") content() else EMPTY)

    fun Favorite.kind(c: JsonObject): FavoriteKind = when (type) {
        // 文件按 mime/文件名再细分为图片、视频和普通文件
        "file" -> when (FileKinds.of(CardUi.string("mime", c), CardUi.string("name", c), c["video"] is JsonObject)) {
            FileKind.IMAGE -> FavoriteKind.IMAGE
            FileKind.VIDEO -> FavoriteKind.VIDEO
            else -> FavoriteKind.FILE
        }
        "text" -> FavoriteKind.TEXT
        "image" -> FavoriteKind.IMAGE
        "card" -> FavoriteKind.CARD
        "audio" -> FavoriteKind.AUDIO
        "location" -> FavoriteKind.LOCATION
        "chat_record" -> FavoriteKind.CHAT_RECORD
        else -> FavoriteKind.UNSUPPORTED
    }

    fun Favorite.text(): String = if (type == "text") CardUi.string("text", content()) else ""

    fun Favorite.card(): CardContent? {
        if (type != "card") return null
        // Malformed JSON or an unparsable card gives null instead of throwing.
        return runCatching { CardContent.parse(ProtocolJson.parseToJsonElement(content)) }.getOrNull()
    }

    fun Favorite.place(): Place? {
        if (type != "location") return null
        val c = content()
        // Missing or non-numeric coordinates fall back to 0.0.
        return Place(
            latitude = (c["latitude"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0,
            longitude = (c["longitude"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0,
            name = CardUi.string("name", c),
            address = CardUi.string("address", c),
        )
    }

    /**
     * Rounds to whole seconds with a floor of 1: duration_ms 1499 gives 1, 1500 gives 2, and 0
     * still shows 1.
     */
    fun Favorite.audioLabel(): String = audioLabel(content())

    /** 语音时长四舍五入到秒，至少 1 秒 */
    fun audioLabel(c: JsonObject): String =
        "语音 ${maxOf(1L, (CardUi.long("duration_ms", c) + 500) / 1000)}″"

    fun Favorite.sizeText(): String = sizeText(content())

    /** 大小不大于 0 时为空串 */
    fun sizeText(c: JsonObject): String =
        CardUi.long("size", c).takeIf { it > 0 }?.let { CardUi.format(it) } ?: ""

    /** 收藏里的卡片只读：去掉 callback/native 按钮，字段上的 callback 动作也拿掉 */
    fun readOnlyCard(content: CardContent): CardContent {
        val actions = content.actions.filter { it.type != "callback" && it.type != "native" }
        val fields = content.fields.map {
            // Only callback actions are cleared from fields; native actions on fields stay.
            if (it.action?.type == "callback") it.copy(action = null) else it
        }
        return content.copy(fields = fields, actions = actions)
    }

    /** 收藏失败的错误码对应的提示 */
    fun errorText(code: Int): String = when (code) {
        // Any code not listed, including 0, falls through to the network message.
        1004 -> "操作太频繁，请稍后再试"
        6003 -> "文件已过期，无法收藏"
        12000 -> "收藏已满，请删除一些后再试"
        12001 -> "这条消息不能收藏"
        else -> "网络不可用，请稍后再试"
    }

    /** 批量收藏的结果提示：codes 为逐条返回码（0 为成功），processed 另算作不能收藏的条数 */
    fun resultText(processed: Int, codes: List<Int>): String {
        // A full quota in any item overrides every other outcome. Processed 1 with codes [0, 0,
        // 6003] gives added 2 and failed 2, so the count message is shown. Processed 0 with codes
        // [6003] reaches the expired branch before the single-item one. No items at all counts as
        // success.
        if (12000 in codes) return "收藏已满，请删除一些后再试"
        val added = codes.count { it == 0 }
        val failed = processed + codes.size - added
        return when {
            failed == 0 -> "已收藏"
            added == 0 && processed == 0 && codes.all { it == 6003 } -> "文件已过期，无法收藏"
            processed + codes.size == 1 -> "这条消息不能收藏"
            else -> "已收藏 $added 条，$failed 条不能收藏"
        }
    }

    /** 详情里的来源、发送人和时间几行；来源会话为空就不显示来源 */
    fun Favorite.detailLines(selfId: Long): List<String> = buildList {
        convName.takeIf { it.isNotBlank() }?.let { add("来自：$it") }
        // 非 convType 2 的会话里别人发的，已显示来源会话名时不再标发送人
        val fromPeer = convType != 2 && senderId != selfId
        // The sender line therefore shows for your own messages, for convType 2, or when no source
        // name was shown.
        senderName.takeIf { it.isNotBlank() && (!fromPeer || convName.isBlank()) }?.let { add("发送人：$it") }
        // Message time is skipped when ts is 0 or less, but the time the item was saved is always
        // added.
        if (ts > 0) add("时间：${fullTime(ts)}")
        add("收藏于：${fullTime(createdAt)}")
    }

    fun fullTime(ts: Long): String {
        // Example: ts 0 renders as 1970年1月1日 08:00 because of the fixed offset.
        val z = Instant.ofEpochMilli(ts).atZone(ZONE)
        return "${z.year}年${z.monthValue}月${z.dayOfMonth}日 %02d:%02d".format(z.hour, z.minute)
    }
}
