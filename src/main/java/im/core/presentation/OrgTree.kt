/*
 * Stateless presentation helpers for an instant-messaging client. They turn model objects and
 * loosely typed JSON into display-ready values: org-tree rows, chat timeline items, page blocks
 * and card buttons, system-notice sentences, error and restriction texts, search snippets, and
 * mention spans inside editable text. Every function works only on its arguments, and walk is the
 * only one that appends to a list the caller passes in. JSON is read through the string/long/str
 * helpers, which turn a missing or mistyped value into an empty string or zero, so callers test
 * for emptiness or positivity rather than null. The mention functions (insert, onTextChanged,
 * recognize) share one rule: a MentionSpan covers "@name" and must be shifted or dropped whenever
 * text before or inside it changes.
 */
package im.core.presentation

import im.core.model.ApiException
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.Department
import im.core.model.Message
import im.core.model.MessageGap
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.model.User
import im.core.model.WorkbenchApp
import im.core.protocol.CardContent
import im.core.protocol.CardField
import im.core.protocol.CardStatus
import im.core.protocol.FileContent
import im.core.protocol.MeetingShareResult
import im.core.protocol.ProtocolJson
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Has no fields, so the functions can be called in any order and give the same result for the same
 * arguments.
 */
object OrgTree {

    /** 组织树的一行。 */
    interface Row {
        /**
         * Identifies a row; each row kind builds it with its own prefix, so a department key and a
         * member key never match.
         */
        val key: String
    }

    /**
     * hasContent is true when the department has at least one enabled member or any child
     * department; count comes from index.activeCount and is computed separately from the member
     * filter used for hasContent.
     */
    data class DeptRow(
        val dept: Department,
        val depth: Int,
        val expanded: Boolean,
        val hasContent: Boolean,
        val count: Int,
    ) : Row {
        /**
         * For example, department 12 gives "d-12".
         */
        override val key: String
            get() = "d-${dept.deptId}"
    }

    /**
     * The key includes the department, so a user listed under departments 3 and 5 gets two
     * distinct keys, "u-3-42" and "u-5-42".
     */
    data class MemberRow(val user: User, val deptId: Long, val depth: Int) : Row {
        override val key: String
            get() = "u-$deptId-${user.userId}"
    }

    abstract class UnassignedRow : Row

    /**
     * Appends the external-tenant suffix when there is one; for example, name "N" with a foreign
     * tenant named "T" becomes "N@T", and a same-tenant user keeps "N".
     */
    fun label(name: String, user: User?, myTenantId: Long): String {
        val s = suffix(user, myTenantId)
        if (s.isEmpty()) return name
        return name + s
    }

    /**
     * A non-empty "what" string carried by the exception takes precedence over the caller's kind.
     * A missing "until" becomes 0, which the overload below treats as having no end date.
     */
    fun text(e: ApiException, what: String, zone: ZoneId): String {
        val kind = (e.strings["what"] as? String)?.takeIf { it.isNotEmpty() } ?: what
        val until = e.data["until"] as Long?
        return text(until ?: 0L, kind, zone)
    }

    /**
     * "friend" and "group" choose their own restricted action; any other value, including an empty
     * one, falls back to the messaging wording.
     */
    fun text(until: Long, what: String, zone: ZoneId): String {
        val base = "你的账号因违规被限制" + when (what) {
            "friend" -> "加好友"
            "group" -> "建群"
            else -> "发消息"
        }
        // The end date is added only for a positive timestamp and is rendered in the given zone by
        // ymd.
        if (until > 0L) return base + "，" + ymd(until, zone) + "恢复"
        return base
    }

    /**
     * Only two reaction keys have a text label; every other key, including ones glyph knows, gives
     * an empty string.
     */
    fun label(emoji: String): String = when (emoji) {
        "thumbs_up" -> "收到"
        "check" -> "已处理"
        else -> ""
    }

    /** 解析页面动作；无法识别或不安全的动作一律视为不支持。 */
    fun action(element: JsonElement?): PageAction {
        // A null element, or any JSON value that is not an object, is rejected immediately.
        val obj = element as? JsonObject ?: return PageAction.Unsupported
        val parsed = when (string("type", obj)) {
            "open_url" -> string("url", obj)
                .takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?.let { PageAction.OpenUrl(it) }
            "open_app" -> long("app_id", obj).takeIf { it > 0L }
                ?.let { PageAction.OpenApp(it, string("path", obj)) }
            "native" -> (obj["native"] as? JsonObject)
                ?.let { string("page", it) }
                ?.takeIf { it in PageNativePages.KNOWN }
                ?.let { PageAction.Native(it) }
            else -> null
        }
        // Every rejected branch and every unknown type collapse into Unsupported, which other
        // functions compare against to drop or disable the action.
        return parsed ?: PageAction.Unsupported
    }

    /** 把语音消息的转写结果包装成一条本地文本消息。 */
    fun asTextMessage(message: Message, transcript: String): Message {
        // The local id depends only on cid and msgSeq, so transcribing the same voice message
        // twice gives the same id; for example, cid 7 and seq 31 give "transcript-7-31".
        val cid = message.cid
        val msgSeq = message.msgSeq
        // Building the content with buildJsonObject escapes quotes and backslashes in the
        // transcript.
        val content = buildJsonObject { put("text", transcript) }.toString()
        // Sender and both timestamps come from the voice message, but status and send status are
        // always NORMAL and SENT, whatever state the source message was in.
        return Message(
            cid = cid,
            msgSeq = msgSeq,
            clientMsgId = "transcript-$cid-$msgSeq",
            senderId = message.senderId,
            type = "text",
            content = content,
            status = MessageStatus.NORMAL,
            sendStatus = SendStatus.SENT,
            ts = message.ts,
            createdAt = message.createdAt,
        )
    }

    /**
     * Builds the timeline in two passes: first it records which seq each revoke message targets,
     * then it walks the messages in list order, emitting separators, bubbles or notices, and
     * inserts gap markers ahead of the first message whose seq reaches each gap.
     */
    fun build(
        messages: List<Message>,
        selfId: Long,
        isGroup: Boolean,
        now: Long,
        time: TimeFormatter,
        gaps: List<MessageGap>,
        keepAllGaps: Boolean,
    ): ArrayList<TimelineItem> {
        // Only the initial capacity; the eight extra slots are room for separators, and the list
        // grows past that if needed.
        val items = ArrayList<TimelineItem>(messages.size + 8 + gaps.size)
        var visibleGaps: List<MessageGap> = emptyList()
        if (gaps.isNotEmpty()) {
            // Sorting by fromSeq lets flushGaps take gaps from the front of the list in order.
            val sorted = gaps.sortedBy { it.fromSeq }
            if (keepAllGaps) {
                visibleGaps = sorted
            } else {
                // 只保留比已加载的最早消息更新的缺口
                val minSeq = messages.asSequence().map { it.msgSeq }.filter { it > 0L }.minOrNull()
                // If no message has a positive seq, no gap is shown unless keepAllGaps is set. For
                // example, with loaded seqs 10 to 20, gaps starting at 5 and 15 reduce to the one
                // at 15.
                if (minSeq != null) {
                    visibleGaps = sorted.filter { it.fromSeq > minSeq }
                }
            }
        }
        val pending = visibleGaps.toMutableList()
        // Set when a gap has just been emitted; it forces the next shown message to get a
        // separator that is flagged as following a gap.
        var afterGap = false

        // Emits every pending gap whose fromSeq is at or below upTo, oldest first, and removes it
        // from pending so it is never emitted twice.
        fun flushGaps(upTo: Long) {
            while (pending.isNotEmpty() && pending.first().fromSeq <= upTo) {
                items.add(TimelineItem.Gap(pending.removeAt(0)))
                afterGap = true
            }
        }

        // 撤回目标 seq → 操作人（-1 表示操作人未知）
        val revokedBy = HashMap<Long, Long>()
        // When several revokes target the same seq, the last one in list order wins.
        for (message in messages) {
            if (message.type == "revoke") {
                val obj = SummaryFormatter.parse(message.content)
                val target = CardUi.long("target_seq", obj)
                if (target > 0L) {
                    var operator = CardUi.long("operator_id", obj)
                    // A present but non-positive operator_id is stored as -1 (operator unknown);
                    // an absent key falls back to the sender of the revoke message.
                    if (operator <= 0L) {
                        operator = if (obj.containsKey("operator_id")) -1L else message.senderId
                    }
                    revokedBy[target] = operator
                }
            }
        }

        var lastTime: Long? = null
        for (message in messages) {
            // These statuses and types produce no item and do not move lastTime, so they neither
            // add separators nor flush gaps.
            if (message.status == MessageStatus.VOID) continue
            val type = message.type
            if (type == "void" || type == "revoke" || type == "card_update") continue
            val seq = message.msgSeq
            // A message without a positive seq, such as a local one not yet acknowledged, flushes
            // all remaining gaps before itself.
            flushGaps(if (seq > 0L) seq else Long.MAX_VALUE)
            val displayTime = message.displayTime
            // For example, display times 1000 then 250000 share one separator; a following 600000
            // is 350000 later, which exceeds 300000, so it gets a new one.
            if (lastTime == null || afterGap || displayTime - lastTime > 300000L) {
                items.add(TimelineItem.Separator(time.separator(displayTime, now), "sep-${message.localId}", afterGap))
            }
            // Cleared after every shown message, so only the first message after a gap gets the
            // flagged separator.
            afterGap = false
            lastTime = displayTime
            // Revoked messages and system messages become notices; everything else becomes a
            // bubble.
            if (message.status != MessageStatus.REVOKED && type != "system") {
                val mine = message.senderId == selfId
                // Sender names are shown only in group chats and only on other people's messages.
                val showSender = isGroup && !mine
                val state = when (message.sendStatus) {
                    SendStatus.PENDING -> BubbleState.SENDING
                    SendStatus.SENT -> BubbleState.NORMAL
                    SendStatus.FAILED -> BubbleState.FAILED
                }
                // A reason is produced only for failed sends; unknown error codes give a null
                // reason.
                val reason = if (message.sendStatus == SendStatus.FAILED) {
                    val code = message.errorCode
                    when {
                        code == 4011 -> "含违规内容，未发送"
                        code == 4012 -> "应用不接收消息"
                        code == 4002 -> "你已被禁言，未发送"
                        // The branches are tried in order, so forwarded chat records with code
                        // 4009 get their own text before the generic 4009 wording.
                        code == 4009 && type == "chat_record" -> "选中的消息太多或太长，请分几次转发"
                        code == 4009 -> "超过 5000 字，未发送"
                        code == 6003 -> "文件已过期，无法转发"
                        code == 3010 -> "对方还不是你的好友，未发送"
                        code == 4001 -> "你已不在群里，未发送"
                        code == 4010 -> "对方账号已停用，未发送"
                        code == 4000 -> "会话不存在，未发送"
                        code == 4006 -> "消息内容不支持，未发送"
                        code == 4007 -> "今天 @所有人 的次数已用完，未发送"
                        code == 4013 -> "消息已发出，但被对方拒收了"
                        code == 18000 -> "你的账号因违规被限制发消息，未发送"
                        code == 5001 -> "群所属企业已停用，未发送"
                        code == 1004 -> "发送太频繁，请稍后重发"
                        code == 1005 || code == 1006 -> "服务暂时不可用，请稍后重发"
                        code == 1007 -> "内容太大，未发送"
                        code == 6000 -> "文件太大，未发送"
                        code == 6001 -> "不能发送这种类型的文件"
                        code == 6002 -> {
                            // 已有远端地址说明上传成功过，是文件本身不可用
                            val obj = SummaryFormatter.parse(message.content)
                            // Location messages keep their uploaded file under thumb_url, other
                            // types under url.
                            val key = if (type == "location") "thumb_url" else "url"
                            if (CardUi.string(key, obj).isNotEmpty()) "文件不可用，未发送" else "文件上传失败，点击感叹号重发"
                        }
                        else -> null
                    }
                } else {
                    null
                }
                items.add(TimelineItem.Bubble(message, mine, showSender, state, reason))
            } else {
                // A revoked message shows the operator recorded for its own seq; 0 means no revoke
                // record was found, and -1 passes through for an unknown operator.
                val operator = if (message.status == MessageStatus.REVOKED) revokedBy[seq] ?: 0L else 0L
                items.add(TimelineItem.Notice(message, operator))
            }
        }
        // Emits gaps that lie beyond the last shown message.
        flushGaps(Long.MAX_VALUE)
        return items
    }

    /**
     * Unsupported becomes a DISABLED button that carries only its text.
     */
    fun button(text: String, action: PageAction): CardButton = when (action) {
        is PageAction.OpenUrl -> CardButton(text, CardTap.URL, url = action.url)
        is PageAction.OpenApp -> CardButton(text, CardTap.APP, appId = action.appId, path = action.path)
        is PageAction.Native -> CardButton(text, CardTap.NATIVE, nativePage = action.page)
        PageAction.Unsupported -> CardButton(text, CardTap.DISABLED)
    }

    /**
     * nameError treats a blank name as valid, so the explicit trim check is what rejects blank
     * names here.
     */
    fun canSubmit(name: String, password: String, agreed: Boolean, submitting: Boolean): Boolean =
        !submitting && agreed && name.trim().isNotEmpty() && nameError(name) == null &&
            ProfileRules.passwordError(password) == null

    /**
     * Averages the points, summing in Double; for example, (0,0) and (4,2) give (2,1). With no
     * points it returns the middle of the given area.
     */
    fun center(points: ArrayList<Vec>, width: Float, height: Float): Vec {
        if (points.isEmpty()) return Vec(width / 2, height / 2)
        val x = points.sumOf { it.x.toDouble() }.toFloat() / points.size
        val y = points.sumOf { it.y.toDouble() }.toFloat() / points.size
        return Vec(x, y)
    }

    /**
     * Keeps each component within plus or minus the limit; the limit components must not be
     * negative, because coerceIn throws IllegalArgumentException when the minimum exceeds the
     * maximum.
     */
    fun clamp(offset: Vec, limit: Vec): Vec =
        Vec(offset.x.coerceIn(-limit.x, limit.x), offset.y.coerceIn(-limit.y, limit.y))

    /**
     * Negative input counts as zero and partial seconds are dropped; for example, 3723000 gives
     * "1:02:03" and 65000 gives "1:05". Locale.ROOT keeps the digits ASCII.
     */
    fun clock(ms: Long): String {
        val totalSeconds = max(0L, ms) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        if (hours > 0L) return "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, seconds)
        return "%d:%02d".format(Locale.ROOT, minutes, seconds)
    }

    /** 按块类型解析页面块内容；缺少必填项时返回 null。 */
    fun content(kind: String, obj: JsonObject): PageBlockContent? {
        // Each block kind has required fields; when one is missing the whole block is rejected
        // with null rather than shown partly.
        when (kind) {
            "banner" -> {
                // An unknown or missing level is shown as INFO, and an action that parses to
                // Unsupported is dropped, so the banner is not tappable.
                val text = string("text", obj).takeIf { it.isNotEmpty() } ?: return null
                val level = when (string("level", obj)) {
                    "warning" -> PageBannerLevel.WARNING
                    "error" -> PageBannerLevel.ERROR
                    else -> PageBannerLevel.INFO
                }
                val tapAction = (obj["action"] as? JsonObject)?.let { action(it) }
                    ?.takeIf { it != PageAction.Unsupported }
                return PageBlockContent.Banner(text, level, tapAction)
            }
            "card" -> {
                val title = string("title", obj).takeIf { it.isNotEmpty() } ?: return null
                // The status is optional; a missing or empty color becomes "default".
                val status = (obj["status"] as? JsonObject)?.let {
                    CardStatus(string("text", it), string("color", it).ifEmpty { "default" })
                }
                // Non-object entries in fields are skipped, and fields and fieldButtons are both
                // built from this same filtered list.
                val fieldObjects = ((obj["fields"] as? JsonArray) ?: emptyList<JsonElement>())
                    .mapNotNull { it as? JsonObject }
                val fields = fieldObjects.map { CardField(string("label", it), string("value", it), null) }
                // Matches fields index for index; the entry is null where a field has no action or
                // its action is unsupported, so both lists always have the same length.
                val fieldButtons = fieldObjects.map { field ->
                    (field["action"] as? JsonObject)?.let { button("", action(it)) }
                        ?.takeIf { it.tap != CardTap.DISABLED }
                }
                // Only the first three object entries become buttons; unlike field buttons,
                // unsupported actions stay in the list as disabled buttons.
                val buttons = ((obj["actions"] as? JsonArray) ?: emptyList<JsonElement>())
                    .mapNotNull { it as? JsonObject }
                    .take(3)
                    .map { button(string("text", it), action(it)) }
                val card = CardContent(title = title, status = status, fields = fields)
                return PageBlockContent.Card(card, buttons, fieldButtons)
            }
            "grid" -> {
                // Items need non-empty text; their action may be Unsupported. A grid with no
                // usable items is rejected.
                val items = ((obj["items"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { element ->
                    (element as? JsonObject)?.let { item ->
                        string("text", item).takeIf { it.isNotEmpty() }?.let { text ->
                            PageBlockContent.GridItem(string("icon_url", item), text, action(item["action"]))
                        }
                    }
                }.takeIf { it.isNotEmpty() } ?: return null
                // Exactly 5 gives five columns; any other value, including a missing one, gives
                // four.
                val columns = if (long("columns", obj) == 5L) 5 else 4
                return PageBlockContent.Grid(string("title", obj), columns, items)
            }
            "menu" -> {
                // Same rules as grid, except that the required field is the title.
                val items = ((obj["items"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { element ->
                    (element as? JsonObject)?.let { item ->
                        string("title", item).takeIf { it.isNotEmpty() }?.let { title ->
                            PageBlockContent.MenuItem(
                                string("icon_url", item),
                                title,
                                string("value", item),
                                action(item["action"]),
                            )
                        }
                    }
                }.takeIf { it.isNotEmpty() } ?: return null
                return PageBlockContent.Menu(ArrayList(items))
            }
            "image" -> {
                // Only three ratios are accepted; any other ratio, or an empty url, rejects the
                // block.
                val ratio = when (string("ratio", obj)) {
                    "2:1" -> 2.0f
                    "3:1" -> 3.0f
                    "4:1" -> 4.0f
                    else -> null
                }
                val url = string("url", obj)
                if (ratio == null || url.isEmpty()) return null
                val tapAction = (obj["action"] as? JsonObject)?.let { action(it) }
                    ?.takeIf { it != PageAction.Unsupported }
                return PageBlockContent.Image(url, ratio, tapAction)
            }
            else -> return null
        }
    }

    /** 四舍五入到整秒，至少显示 1 秒。 */
    fun duration(ms: Long): String = clock(max(1000L, (ms + 500) / 1000 * 1000))

    /**
     * A null code means no server answer: network problems and other failures get different texts.
     * Codes not listed here get the generic wording from CardUi.message for SMS login.
     */
    fun error(code: Int?, network: Boolean): String = when (code) {
        null -> if (network) "连不上服务器，请检查网络后重试" else "登录没有成功，请更新到最新版本后再试"
        2015 -> "验证已过期，请重新获取验证码登录"
        2018 -> "暂未开放注册"
        2019 -> "需要先完成安全验证，请重新获取验证码"
        2020 -> "验证失败，请重试"
        1000 -> "昵称或密码不符合要求，请修改后再试"
        4011 -> "昵称含违规内容，请修改后再试"
        2005 -> "密码至少 8 位，并同时包含字母和数字"
        1004 -> "注册太频繁，请明天再试"
        else -> CardUi.message(code, LoginMode.SMS, 0)
    }

    /**
     * Takes the larger of the two ratios so the content covers the whole area; for example, size
     * 100x50 in a 200x200 area gives max(2, 4) = 4. A size with a non-positive side gives 1.
     */
    fun fillScale(size: Vec, width: Float, height: Float): Float {
        if (size.x <= 0f || size.y <= 0f) return 1.0f
        return max(width / size.x, height / size.y)
    }

    /**
     * Unknown keys give an empty string, so callers can tell an unsupported reaction from a known
     * one.
     */
    fun glyph(emoji: String): String = when (emoji) {
        "ok_hand" -> "\ud83d\udc4c"
        "joy" -> "\ud83d\ude02"
        "check" -> "\u2705"
        "thumbs_up" -> "\ud83d\udc4d"
        else -> ""
    }

    /** 在光标处插入 @提及；光标前紧挨的 @ 会被替换。返回新文本和新光标位置。 */
    fun insert(text: MentionText, cursor: Int, userId: Long, name: String): Pair<MentionText, Int> {
        // The cursor is clamped into the text, so any out-of-range position is handled.
        val source = text.text
        val at = cursor.coerceIn(0, source.length)
        // An '@' typed just before the cursor is absorbed into the new mention instead of being
        // doubled.
        val start = if (at > 0 && source[at - 1] == '@') at - 1 else at
        val token = "@$name "
        // For example, "hi @" with the cursor at 4 and name "Mo" gives start 3, token "@Mo ", text
        // "hi @Mo ", shift 4 - 1 = 3 and new cursor 7.
        val newText = source.substring(0, start) + token + source.substring(at)
        val shift = token.length - (at - start)
        // Spans ending at or before start stay; spans starting at or after the cursor move by
        // shift; spans overlapping the replaced range are dropped.
        val kept = text.mentions.mapNotNull { span ->
            if (span.end > start) {
                if (span.offset >= at) MentionSpan(span.offset + shift, span.length, span.userId) else null
            } else {
                span
            }
        }
        // The new span covers "@name" but not the trailing space.
        val mentions = (kept + MentionSpan(start, name.length + 1, userId)).sortedBy { it.offset }
        return Pair(MentionText(newText, mentions), start + token.length)
    }

    /**
     * Content that fails to parse counts as not a video instead of throwing.
     */
    fun isVideo(message: Message): Boolean {
        val type = message.type
        if (type != "file") return false
        val content = if (type == "file") {
            runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull()
        } else {
            null
        }
        return content?.video != null
    }

    /**
     * A missing key, a non-primitive value or a non-integer value all give 0, which is why callers
     * check for positive values.
     */
    fun long(key: String, obj: JsonObject): Long = (obj[key] as? JsonPrimitive)?.longOrNull ?: 0L

    /**
     * A blank name gives no error here; canSubmit rejects blank names separately.
     */
    fun nameError(name: String): String? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return null
        return ProfileRules.nameError(trimmed)
    }

    /** 生成搜索摘要：命中位置前最多保留 8 个字符，并返回所有命中区间。 */
    fun of(text: String, query: String): SearchSnippet.Result {
        // Newlines become spaces so the snippet stays on one line and character positions do not
        // change.
        val flat = text.replace('\n', ' ')
        val needle = query.trim()
        if (needle.isEmpty()) return SearchSnippet.Result(flat, emptyList())
        val first = flat.indexOf(needle, ignoreCase = true)
        // For example, "abcdefghijklmnopXYZ" with query "xyz" gives first 16, start 8 and snippet
        // "…ijklmnopXYZ"; with shift 1 - 8 = -7 the hit becomes range 9 until 12, which is "XYZ"
        // in the snippet.
        val start = if (first > 8) first - 8 else 0
        val snippet = if (start > 0) "…" + flat.substring(start) else flat
        // 截断后区间要减去起点，再加上省略号占的 1 个字符
        val shift = if (start > 0) 1 - start else 0
        val ranges = ArrayList<IntRange>()
        // Searching from start finds every later hit without overlap, because each search resumes
        // after the previous match; if nothing matches, ranges stay empty.
        var index = flat.indexOf(needle, start, ignoreCase = true)
        while (index >= 0) {
            val from = index + shift
            ranges.add(from until from + needle.length)
            index = flat.indexOf(needle, index + needle.length, ignoreCase = true)
        }
        return SearchSnippet.Result(snippet, ranges)
    }

    /** 同步输入框变化到提及列表；删除提及中的单个字符时整段删除该提及。 */
    fun onTextChanged(text: MentionText, newText: String, cursor: Int): Pair<MentionText, Int> {
        // Finds the edited region as whatever lies between the longest common prefix and the
        // longest common suffix of the old and new text.
        val old = text.text
        if (old == newText) return Pair(text, cursor)
        val shorter = min(old.length, newText.length)
        var prefix = 0
        while (prefix < shorter && old[prefix] == newText[prefix]) prefix++
        var tail = 0
        // The suffix scan stops where the prefix ends, so the two never overlap, even for repeated
        // characters.
        while (tail < min(old.length, newText.length) - prefix &&
            old[old.length - 1 - tail] == newText[newText.length - 1 - tail]
        ) {
            tail++
        }
        // The old characters in [prefix, oldEnd) were replaced by the new characters in [prefix,
        // newEnd).
        val oldEnd = old.length - tail
        val newEnd = newText.length - tail
        val removed = oldEnd - prefix
        val inserted = newEnd - prefix
        val mentions = text.mentions
        // For example, "hi @Mo x" with a mention at 3 of length 3: deleting the 'o' gives prefix 5
        // and removed 1, so "@Mo" is cut from the old text, leaving "hi  x" with the cursor at 3.
        // The returned text comes from old, not newText.
        if (inserted == 0 && removed == 1) {
            val hit = mentions.firstOrNull { prefix >= it.offset && prefix < it.end }
            if (hit != null) {
                val stripped = old.removeRange(hit.offset, hit.end)
                val rest = mentions.filter { it !== hit }.map {
                    if (it.offset >= hit.end) MentionSpan(it.offset - hit.length, it.length, it.userId) else it
                }
                return Pair(MentionText(stripped, rest), hit.offset)
            }
        }
        val delta = inserted - removed
        // Other edits keep spans that end at or before the edit, move spans that start after it by
        // delta, and drop spans touching it; the caller's cursor is returned unchanged.
        val kept = mentions.mapNotNull { span ->
            if (span.end > prefix) {
                if (span.offset >= oldEnd) MentionSpan(span.offset + delta, span.length, span.userId) else null
            } else {
                span
            }
        }
        return Pair(MentionText(newText, kept), cursor)
    }

    fun plan(
        posted: List<NotifyAdoption.Posted>,
        selfId: Long,
        conversations: HashMap<Long, Conversation>,
    ): NotifyAdoption.Plan {
        // A linked set keeps first-seen order and stores each conversation once, even when several
        // posted items share it.
        val readCids = LinkedHashSet<Long>()
        val remaining = ArrayList<NotifyAdoption.Posted>()
        for (item in posted) {
            val conversation = conversations[item.cid]
            // An item moves into readCids only when it is not a legacy thread, its uid is this
            // user, its cid is positive and it names a known, undeleted conversation that still
            // has unread messages; all others stay in remaining in their original order.
            if (!item.legacyThread && item.uid != 0L && item.uid == selfId && item.cid > 0L &&
                conversation != null && !conversation.isDeleted && conversation.unread > 0L
            ) {
                readCids.add(item.cid)
                continue
            }
            remaining.add(item)
        }
        return NotifyAdoption.Plan(readCids, remaining)
    }

    /** 把文本里手打的「@名字」识别为提及，已有提及保持不变。 */
    fun recognize(t: MentionText, candidates: List<Pair<Long, String>>): MentionText {
        val text = t.text
        if (!text.contains('@') || candidates.isEmpty()) return t
        // Longer names are tried first, so "abc" wins over "ab" when both could match at the same
        // '@'.
        val names = candidates.filter { it.second.isNotEmpty() }.sortedByDescending { it.second.length }
        val found = ArrayList<MentionSpan>()
        var i = text.indexOf('@')
        while (i >= 0) {
            // An '@' already inside an existing mention is left alone.
            val covered = t.mentions.any { i >= it.offset && i < it.end }
            // @ 前紧挨 ASCII 字母或数字（如邮箱）时不算提及
            val boundary = i == 0 || !(text[i - 1] < '\u0080' && text[i - 1].isLetterOrDigit())
            var next = i + 1
            if (!covered && boundary) {
                val match = names.firstOrNull { candidate ->
                    val name = candidate.second
                    val end = name.length + next
                    // The name must end the text or be followed by a character that is not a
                    // letter or digit, so "@abx" does not match "ab".
                    text.startsWith(name, next) && (end == text.length || !text[end].isLetterOrDigit())
                }
                if (match != null) {
                    found.add(MentionSpan(i, match.second.length + 1, match.first))
                    // Scanning resumes after the matched name; without a match it resumes at the
                    // next character.
                    next += match.second.length
                }
            }
            i = text.indexOf('@', next)
        }
        if (found.isEmpty()) return t
        // Existing spans are kept as they are and the new spans are merged in by offset.
        return t.copy(mentions = (t.mentions + found).sortedBy { it.offset })
    }

    /** 把系统消息渲染成一句提示文案。 */
    fun render(obj: JsonObject, selfId: Long, names: NameResolver, tenantName: (Long) -> String?): String {
        // The current user is always shown as "你"; everyone else goes through the resolver.
        fun who(id: Long): String = if (id == selfId) "你" else names.name(id)

        // Joins every id found by CardUi.longs in params with "、", naming each through who.
        fun list(params: JsonObject): String = CardUi.longs(params).joinToString("、") { who(it) }

        val params = CardUi.obj("params", obj)
        // Resolved once for all codes, even for those whose text does not use it.
        val actor = who(CardUi.long("operator_id", params))
        return when (CardUi.string("code", obj)) {
            "group.name_changed" -> actor + " 修改群名为“" + CardUi.string("name", params) + "”"
            "group.owner_transferred" ->
                who(CardUi.long("from_user_id", params)) + " 将群主转让给 " + who(CardUi.long("to_user_id", params))
            "group.member_muted" ->
                if (CardUi.longs(params).contains(selfId)) "你已被 $actor 禁言"
                else actor + " 将 " + list(params) + " 禁言"
            "location_share.ended" -> "位置共享已结束"
            "friend.added" -> {
                // Names the first id that is not the current user; if that id is missing or its
                // name is blank, the text without a name is used.
                val other = CardUi.longs(params).firstOrNull { it != selfId }?.let { names.name(it) } ?: ""
                if (other.isBlank()) "你们已成为好友，现在可以开始聊天了"
                else "你已添加了 $other，现在可以开始聊天了"
            }
            "group.admin_set" -> actor + " 将 " + list(params) + " 设为管理员"
            "group.bot_removed" -> actor + " 移除了机器人 " + names.name(CardUi.long("bot_user_id", params))
            "group.dissolved" -> "群聊已解散"
            "group.admin_unset" -> actor + " 取消了 " + list(params) + " 的管理员身份"
            "group.member_joined" -> when (CardUi.string("via", params)) {
                "qrcode" -> list(params) + " 通过扫描 " + actor + " 分享的二维码加入群聊"
                "nearby" -> list(params) + " 通过面对面建群加入群聊"
                else -> actor + " 邀请 " + list(params) + " 加入群聊"
            }
            "external.notice" -> {
                // Looks up the tenant name of the first id that is not the current user; a missing
                // or blank name falls back to the generic external-tenant wording.
                val org = CardUi.longs(params).firstOrNull { it != selfId }?.let { tenantName(it) } ?: ""
                "对方是 " + (if (org.isBlank()) "外部企业" else org) + " 的成员，请注意信息安全"
            }
            "group.bot_observe" -> {
                val bot = names.name(CardUi.long("bot_user_id", params))
                val primitive = params["observe"] as? JsonPrimitive
                // Accepts a JSON boolean, or a number where any non-zero value means on; anything
                // else counts as off.
                val observe = primitive?.let { it.booleanOrNull ?: it.longOrNull?.let { n -> n != 0L } } ?: false
                if (observe) "$actor 允许 $bot 查看群里的全部消息"
                else "$actor 关闭了 $bot 查看全部消息"
            }
            "call.ended" -> {
                val media = CardUi.string("media", params)
                val durationMs = CardUi.long("duration_ms", params)
                val mediaName = CardUi.mediaName(media)
                // The duration is appended only when it is positive.
                if (durationMs > 0L) mediaName + "已结束，时长 " + CardUi.duration(durationMs)
                else mediaName + "已结束"
            }
            "group.bot_added" -> actor + " 添加了机器人 " + names.name(CardUi.long("bot_user_id", params))
            "group.member_unmuted" ->
                if (CardUi.longs(params).contains(selfId)) "$actor 解除了你的禁言"
                else actor + " 解除了 " + list(params) + " 的禁言"
            "group.member_left" -> list(params) + " 退出了群聊"
            "call.started" ->
                actor + " 发起了" + if (CardUi.string("media", params) == "video") "视频通话" else "语音通话"
            "friend.handover" -> {
                // A non-blank from_name in params takes precedence over the resolved name of
                // from_user_id.
                val fromName = CardUi.string("from_name", params)
                    .ifBlank { names.name(CardUi.long("from_user_id", params)) }
                val to = CardUi.long("to_user_id", params)
                if (to == selfId) "你已接替 $fromName 与对方联系"
                else fromName + " 已离职，由 " + names.name(to) + " 接替与你联系"
            }
            "location_share.started" -> {
                val operator = CardUi.long("operator_id", params)
                if (operator == selfId) "你发起了位置共享" else names.name(operator) + " 发起了位置共享"
            }
            "group.mute_all_on" -> "$actor 开启了全员禁言"
            "group.created" -> "$actor 创建了群聊"
            "group.owner_handover" -> {
                val from = who(CardUi.long("from_user_id", params))
                val to = CardUi.long("to_user_id", params)
                if (to == selfId) "$from 已离职，你已成为群主"
                else from + " 已离职，群主转让给 " + who(to)
            }
            "group.mute_all_off" -> "$actor 关闭了全员禁言"
            "group.notice_changed" -> "$actor 发布了新公告"
            "group.member_removed" -> actor + " 将 " + list(params) + " 移出群聊"
            else -> "[不支持的消息类型，请升级]"
        }
    }

    /** 深度优先展开部门树，只为已展开的部门列出启用中的成员和子部门。 */
    /** 展开状态下组织树的全部可见行，从根部门起。 */
    fun rows(index: OrgIndex, expanded: Set<Long>): List<Row> = ArrayList<Row>().also { walk(index, expanded, it, 0L, 0) }

    fun walk(index: OrgIndex, expanded: Set<Long>, rows: ArrayList<Row>, parentId: Long, depth: Int) {
        // Appends rows depth first, in the order index.children returns them: each department row
        // is followed by that department's enabled members and, recursively, its children, but
        // only when the department is expanded.
        for (department in index.children(parentId)) {
            val members = index.members(department.deptId).filter { !it.isDisabled }
            val deptId = department.deptId
            val children = index.children(deptId)
            val open = expanded.contains(deptId)
            rows.add(
                DeptRow(
                    department,
                    depth,
                    open,
                    members.isNotEmpty() || children.isNotEmpty(),
                    index.activeCount(deptId),
                ),
            )
            if (open) {
                for (user in members) {
                    rows.add(MemberRow(user, deptId, depth + 1))
                }
                // Collapsed departments add their own row only; nothing below them is visited.
                walk(index, expanded, rows, department.deptId, depth + 1)
            }
        }
    }

    /** 按分类分组工作台应用，「其他」固定排在最后。 */
    fun sections(apps: List<WorkbenchApp>): ArrayList<Workbench.Section> {
        // A linked map keeps categories in the order of first appearance, and a blank category is
        // filed under "其他".
        val groups = LinkedHashMap<String, MutableList<WorkbenchApp>>()
        for (app in apps) {
            val category = app.category.trim().ifEmpty { "其他" }
            groups.getOrPut(category) { ArrayList() }.add(app)
        }
        // For example, categories first seen in the order 其他, A, B give sections A, B, 其他.
        val order = groups.keys.filter { it != "其他" } + listOf("其他").filter { groups.containsKey(it) }
        val sections = ArrayList<Workbench.Section>(order.size)
        for (title in order) {
            sections.add(Workbench.Section(title, groups.getValue(title)))
        }
        return sections
    }

    /** 取最接近的 5 分钟刻度。 */
    fun snapMinute(minute: Int): Int =
        (0 until 60 step 5).toList().minBy { abs(it - minute.coerceIn(0, 59)) }

    /**
     * Only JSON strings count; numbers, booleans and JSON null give null.
     */
    fun str(element: JsonElement?): String? = (element as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A missing or non-string value gives an empty string, and any string that is found is
     * trimmed.
     */
    fun string(key: String, obj: JsonObject): String = obj[key]?.let { str(it) }?.trim() ?: ""

    /** 去掉控制字符、行/段分隔符和格式字符，但保留零宽连接符和标签字符（组合表情需要）。 */
    fun strip(text: String): String {
        // Steps through code points so that surrogate pairs are kept or removed together.
        val builder = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            i += Character.charCount(codePoint)
            // Keeps a code point only if it is not an ISO control or line/paragraph separator, and
            // it is either U+200D, in the tag range U+E0020 to U+E007F, or not a format character;
            // for example, U+200B is removed but U+200D stays.
            if (!Character.isISOControl(codePoint) && codePoint != 0x2028 && codePoint != 0x2029 &&
                (codePoint == 0x200D || codePoint in 0xE0020 until 0xE0080 ||
                    Character.getType(codePoint) != Character.FORMAT.toInt())
            ) {
                builder.appendCodePoint(codePoint)
            }
        }
        return builder.toString()
    }

    /** 外部企业成员的名字后缀「@企业名」。 */
    fun suffix(user: User?, myTenantId: Long): String {
        // Bots never get a suffix. Both tenant ids must be non-zero and different, and personal
        // identities are excluded; a blank tenant name falls back to "@外部".
        if (user != null && !user.isBot) {
            val tenantId = user.tenantId
            if (tenantId != 0L && myTenantId != 0L && tenantId != myTenantId && !user.isPersonalIdentity) {
                return "@" + user.tenantName.ifBlank { "外部" }
            }
        }
        return ""
    }

    /**
     * With no items there is nothing to report, so the result is null; code 0 counts as sent.
     */
    fun summary(items: List<MeetingShareResult>): String? {
        if (items.isEmpty()) return null
        val sent = items.count { it.code == 0 }
        val failed = items.size - sent
        if (failed == 0) return "已发送"
        // A specific reason is given only when exactly one item failed and nothing was sent;
        // several failures always get the generic text.
        if (sent == 0) {
            if (items.size == 1) {
                when (items.single().code) {
                    1004 -> return "发送太频繁，请稍后再试"
                    3010 -> return "对方不是你的好友"
                    4010 -> return "对方账号已停用"
                    4012 -> return "应用不接收消息"
                    13001 -> return "会议已结束"
                    4001 -> return "你已不在群里"
                    4002 -> return "你已被禁言"
                }
            }
            return "发送失败"
        }
        // For example, three items with one failure give "已发送到 2 个聊天，1 个没发出去".
        return "已发送到 $sent 个聊天，$failed 个没发出去"
    }

    /**
     * Blank text always gives the default label, whatever extra holds; otherwise up to the last
     * four characters of the trimmed extra are appended, so "App" with " 123456 " gives "App
     * 3456".
     */
    fun textOrBrand(text: String, extra: String): String {
        var label = text.trim()
        if (label.isEmpty()) {
            label = ""
        } else {
            val tail = extra.trim().takeLast(4)
            if (tail.isNotEmpty()) label = "$label $tail"
        }
        return label.ifEmpty { "示例应用" }
    }

    /**
     * Only normal audio messages that already have a positive server seq qualify.
     */
    fun transcribable(message: Message): Boolean =
        message.type == "audio" && message.status == MessageStatus.NORMAL && message.msgSeq > 0L

    /** 未免打扰会话的未读总数；excludedPeerId 大于 0 时跳过与该用户的单聊。 */
    fun unread(excludedPeerId: Long, conversations: List<Conversation>): Long =
        conversations.filter { conversation ->
            !conversation.isMuted && !conversation.isDeleted &&
                !(excludedPeerId > 0L && conversation.type == ConvType.SINGLE && conversation.peerId == excludedPeerId)
        }.sumOf { it.unread }

    /**
     * Converts the instant to a date in the given zone; month and day are not zero-padded.
     */
    fun ymd(ms: Long, zone: ZoneId): String {
        val date = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        return "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
    }

    /** 以焦点为中心从 scale 缩放到 newScale 后的偏移。 */
    fun zoomAround(scale: Float, offset: Vec, focus: Vec, newScale: Float, pan: Vec): Vec {
        // A non-positive current scale returns the offset unchanged and ignores pan. Otherwise the
        // point under the focus stays fixed: scale 1 to 2 with offset (0,0), focus (10,10) and no
        // pan gives 10 - 10 * 2 = -10 on each axis.
        if (scale <= 0f) return offset
        val dx = focus.x - offset.x
        val dy = focus.y - offset.y
        val ratio = newScale / scale
        return Vec(pan.x + focus.x - dx * ratio, pan.y + focus.y - dy * ratio)
    }
}
