/*
 * Renders a Message as a one-line conversation-list summary. messageSummary handles a revoked
 * status first, then parses the JSON content once and branches on the type string, reading fields
 * through CardUi. Some branches return at once, while the rest fall through to an optional sender
 * prefix. revokeText serves both revoke paths, and systemUserIds reuses parse to collect user ids
 * from system messages.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.MessageStatus

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull

/**
 * 会话列表摘要的纯文本渲染。
 */
object SummaryFormatter {

    val json = Json { ignoreUnknownKeys = true }

    /** 消息列表摘要：按消息 type 把内容渲染成中文短句。 */
    fun messageSummary(m: Message, showSender: Boolean, selfId: Long, names: NameResolver): String {
        // Passing senderId as both operator and original sender means the member-message wording
        // never appears for a revoked status.
        if (m.status == MessageStatus.REVOKED) {
            val t = m.senderId
            return revokeText(t, selfId, names, t)
        }
        val c = parse(m.content)
        val text = when (m.type) {
            "text" -> {
                val t = CardUi.string("text", c)
                val fmt = CardUi.string("format", c)
                // markdown 转成纯文本（去掉记号）；多行压成一行
                (if (fmt == "markdown") Markdown.plain(t, Markdown.mentionRanges(c)) else t)
                    .replace('\n', ' ')
            }
            "image" -> {
                // sticker 为布尔 true，或 url 指向 gif 时显示 [表情包]，否则 [图片]
                val sticker = (c["sticker"] as? kotlinx.serialization.json.JsonPrimitive)
                    ?.takeIf { !it.isString }?.booleanOrNull == true ||
                    isAnimated(CardUi.string("url", c))
                // Only a non-string primitive is read as the flag, so "sticker":"true" falls back
                // to the url check; a url like a.GIF?v=1 still counts through isAnimated.
                if (sticker) "[表情包]" else "[图片]"
            }
            "audio" -> "[语音]"
            "file" -> {
                // 带 video 对象或判定为视频的文件显示 [视频]；图片附件按 gif 区分 [表情包]/[图片]；其余显示 [文件]文件名
                val mime = CardUi.string("mime", c)
                val name = CardUi.string("name", c)
                when {
                    // The image test runs first and only when there is no video object, so an
                    // image attachment named a.gif gets the sticker label rather than the video or
                    // file case.
                    c["video"] !is kotlinx.serialization.json.JsonObject && ImageAttachment.renders(m.type, mime, name) ->
                        if (isAnimated(name)) "[表情包]" else "[图片]"
                    c["video"] is kotlinx.serialization.json.JsonObject ||
                        FileKinds.of(mime, name, false) == FileKind.VIDEO -> "[视频]"
                    else -> "[文件]$name"
                }
            }
            "call" -> return if (CardUi.string("media", c) == "video") "[视频通话]" else "[语音通话]"
            "location" -> "[位置]${CardUi.string("name", c)}"
            "card" -> return "[卡片]${CardUi.string("summary", c).ifEmpty { CardUi.string("title", c) }}"
            "card_update" -> {
                // card_update reads its title and summary from the nested card object, not from
                // the top level.
                val card = CardUi.obj("card", c)
                return "[卡片]${CardUi.string("summary", card).ifEmpty { CardUi.string("title", card) }}"
            }
            "chat_record" -> "[聊天记录]"
            "void" -> return ""
            "system" ->
                return OrgTree.render(c, selfId, names, ::mutedCount)
            "revoke" -> {
                // operator_id 为操作者：缺省取本地 senderId，存在但非正数记作违规撤回（-1）；
                // sender_id 为原发送者，缺省时取操作者。
                val op = CardUi.long("operator_id", c).takeIf { it > 0 }
                    ?: if (c.containsKey("operator_id")) -1L else m.senderId
                // Traces: {"operator_id":0} gives op -1 and target -1, so the violation text; {}
                // gives op = target = senderId, so the plain wording;
                // {"operator_id":5,"sender_id":7} with selfId 5 gives "你" plus the member-message
                // wording.
                val target = CardUi.long("sender_id", c).takeIf { it > 0 } ?: op
                return revokeText(op, selfId, names, target)
            }
            // 不认识的消息类型：提示升级。
            else -> return "[不支持的消息类型，请升级]"
        }
        // Only text, image, audio, file, location and chat_record reach here; the user's own
        // messages are never prefixed.
        return if (showSender && m.senderId != selfId) "${names.name(m.senderId)}：$text" else text
    }

    /**
     * Malformed JSON and JSON that isn't an object both become an empty JsonObject, so branches
     * read fields without an error path.
     */
    internal fun parse(content: String): JsonObject =
        runCatching { json.parseToJsonElement(content) }.getOrNull() as? JsonObject ?: JsonObject(emptyMap())

    /** 撤回文案：操作者为 -1 时是违规撤回；原发送者≠操作者记作成员消息；操作者是自己时显示"你"。 */
    fun revokeText(operatorId: Long, selfId: Long, names: NameResolver, senderId: Long): String =
        when (operatorId) {
            -1L -> "一条消息因违规已被撤回"
            else -> (if (operatorId == selfId) "你" else names.name(operatorId)) +
                if (senderId > 0 && senderId != operatorId) "撤回了一条成员消息" else "撤回了一条消息"
        }

    /** 去掉查询串后扩展名为 gif 时视为动图。 */
    fun isAnimated(raw: String): Boolean =
        raw.substringBefore('?').substringAfterLast('.', "").lowercase() == "gif"

    /** 计数上限：超过该数显示 `[99+条]`。 */
    private const val MUTED_COUNT_CAP = 99L

    /** 计数文案：>99 → "[99+条]"，否则 "[N条]"。 */
    fun mutedCount(count: Long): String =
        if (count > MUTED_COUNT_CAP) "[${MUTED_COUNT_CAP}+条]" else "[${count}条]"

    /** 系统消息内容里表示用户 id 的字段。 */
    val SYSTEM_USER_KEYS = listOf("operator_id", "from_user_id", "to_user_id", "bot_user_id")

    /**
     * 收集系统消息内容里涉及的用户 id（[SYSTEM_USER_KEYS] 中取值为正的字段）。
     */
    fun systemUserIds(messages: List<Message>): List<Long> =
        messages.asSequence()
            .filter { it.type == "system" }
            .flatMap { m -> parse(m.content).let { c -> SYSTEM_USER_KEYS.map { key -> CardUi.long(key, c) } } }
            .filter { it > 0 }
            .toList()
}
