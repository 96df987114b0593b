/*
 * Small display and decision helpers shared by many screens: loosely typed JSON reads, sizes,
 * numbers and times as text, error wording by code, card buttons, call and location-share rules,
 * album grouping and the face/emoji tables. Every function works only on its arguments.
 */
package im.core.presentation

import im.core.model.ApiException
import im.core.model.InviteSummary
import im.core.model.User
import im.core.protocol.CallParticipant
import im.core.protocol.CardAction
import im.core.protocol.CardContent
import im.core.protocol.CardField
import im.core.protocol.LocationShare
import im.core.protocol.LocationSharePosition
import im.core.protocol.MeetingInviteResult
import im.core.protocol.ServerCall
import java.net.URLEncoder
import java.time.ZoneId
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

object CardUi {

    // ---- JSON ----

    /** 字符串值，原样返回；缺失或不是字符串时为空串。 */
    fun string(key: String, obj: JsonObject): String =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

    /** 整数值；缺失、类型不对时为 0。 */
    fun long(key: String, obj: JsonObject): Long = OrgTree.long(key, obj)

    /** 子对象；缺失时为空对象。 */
    fun obj(key: String, obj: JsonObject): JsonObject = obj[key] as? JsonObject ?: JsonObject(emptyMap())

    /** `user_ids` 数组里的整数 id，跳过不是整数的项。 */
    fun longs(params: JsonObject): List<Long> =
        (params["user_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeUnless { p -> p.isString }?.longOrNull }
            ?: emptyList()

    // ---- 数字与时间 ----

    /** 字节数：B / KB / MB / GB。 */
    fun format(bytes: Long): String = when {
        // Each step needs at least 1024 of the next smaller unit. KB is rounded to a whole number,
        // so 1536 bytes gives "2 KB".
        bytes >= 1L shl 30 -> String.format(Locale.ROOT, "%.1f GB", bytes / 1024.0 / 1024.0 / 1024.0)
        bytes >= 1L shl 20 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0)
        bytes >= 1L shl 10 -> String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0)
        else -> "${max(0L, bytes)} B"
    }

    /** 会议号每三位空一格，如 `123456789` → `123 456 789`。 */
    fun format(meetingNo: String): String = meetingNo.filter { it != ' ' }.chunked(3).joinToString(" ")

    /** 积分：整数不带小数，否则一位小数。 */
    fun credits(value: Double): String =
        if (value == Math.floor(value) && !value.isInfinite()) String.format(Locale.ROOT, "%.0f", value)
        else String.format(Locale.ROOT, "%.1f", value)

    /** 通话时长，见 [OrgTree.duration]。 */
    fun duration(ms: Long): String = OrgTree.duration(ms)

    /**
     * Any media value other than exactly "video" is labelled as a voice call.
     */
    fun mediaName(media: String): String = if (media == "video") "视频通话" else "语音通话"

    /** 登录设备列表里的时刻。 */
    fun time(ms: Long, nowMs: Long, zone: ZoneId): String = TimeFormatter(zone).separator(ms, nowMs)

    /** 离得近用米，1 公里起用一位小数的公里。 */
    fun distanceText(meters: Double): String =
        if (meters < 1000.0) "${meters.roundToInt()}m" else String.format(Locale.ROOT, "%.1fkm", meters / 1000.0)

    // ---- 输入 ----

    fun isPhoneValid(phone: String): Boolean = PHONE.matches(phone)

    /** 手机号输入只留数字，最多 11 位。 */
    fun phoneInput(input: String): String = input.filter { it in '0'..'9' }.take(11)

    /** `138****1234`。 */
    fun maskedPhone(phone: String): String =
        if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone

    /**
     * Form encoding: a space becomes '+', and reserved characters become %XX UTF-8 escapes.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** 把识别出的文字接到输入框已有内容后面。 */
    fun append(input: String, text: String): String = if (input.isEmpty()) text else input + text

    /** 搜索词是否命中「文件传输助手」。 */
    fun matchesSearch(query: String): Boolean = FILE_HELPER.contains(query.trim(), ignoreCase = true)

    /** 对方资料缺失时的称呼。 */
    fun prettyUserId(name: String?, userId: Long?): String =
        name?.trim()?.takeIf { it.isNotEmpty() } ?: if (userId != null) "用户$userId" else "用户"

    /**
     * Matching is exact and case-sensitive, and any other string gets the unknown-device label.
     */
    fun typeLabel(deviceType: String): String = when (deviceType) {
        "android" -> "Android 手机"
        "ios" -> "iPhone"
        "harmony" -> "鸿蒙手机"
        "windows" -> "Windows 电脑"
        "mac" -> "Mac 电脑"
        "web" -> "网页版"
        else -> "未知设备"
    }

    // ---- 错误文案 ----

    /** 登录、验证码一类接口的通用文案。 */
    fun message(code: Int, mode: LoginMode, retryAfter: Int): String = when (code) {
        // The same code 2004 gets different wording depending on whether the login used a password
        // or a code.
        2004 -> if (mode == LoginMode.PASSWORD) "手机号或密码不正确" else "验证码不正确或已过期"
        2006, 2007 -> "验证码不正确或已过期"
        // A retryAfter of zero or less leaves out the seconds.
        2008 -> if (retryAfter > 0) "发送太频繁，请 $retryAfter 秒后再试" else "发送太频繁，请稍后再试"
        2009 -> "短信暂时发不出去，请稍后再试"
        2010 -> "账号已停用"
        1004 -> "操作太频繁，请稍后再试"
        else -> "登录没有成功，请稍后再试（$code）"
    }

    /** 通话发起、邀请失败的文案；[isMe] 为真时说的是我这边忙。 */
    fun error(code: Int?, isMe: Boolean): String = when (code) {
        // A null code means no server reply, so it is worded as a network problem.
        null -> "网络不可用，请稍后再试"
        8000, 8001 -> "通话已结束"
        // Only 8002 depends on isMe, telling whether it is my own line or the other side that is
        // busy.
        8002 -> if (isMe) "你正在通话中" else "对方忙线中"
        3010 -> "对方还不是你的好友"
        4001 -> "你已不在群里"
        4010 -> "对方账号已停用"
        1004 -> "操作太频繁，请稍后再试"
        else -> "通话没有接通（$code）"
    }

    /** 会议、位置共享、卡片操作失败的文案；0 或 null 是网络问题。 */
    fun text(code: Int?): String = when (code) {
        // Both a missing code and 0 are shown as the network message.
        null, 0 -> "网络不可用，请稍后再试"
        13000 -> "你已离开会议"
        13001 -> "会议已结束"
        13002 -> "会议已满员"
        13005 -> "你已被主持人移出会议"
        13009 -> "会议已锁定"
        13012, 13013 -> "会议状态已变化，请稍后再试"
        16000 -> "位置共享已结束"
        16002 -> "你正在其他会话里共享位置"
        16003 -> "你已不在位置共享中"
        1004 -> "操作太频繁，请稍后再试"
        else -> "操作没有成功，请稍后再试（$code）"
    }

    /**
     * Uses the exception's code through the same table as text(Int?).
     */
    fun text(e: ApiException): String = text(e.code)

    /** 恢复本机数据库后，还没发出的消息没能恢复时补的一句。 */
    fun unsentTail(count: Int?, partial: Boolean, suffix: String): String {
        // A null, zero or negative count returns the suffix unchanged.
        if (count == null || count <= 0) return suffix
        // With count 3 and partial true the sentence reads "有至少 3 条…"; when partial is false only
        // a space stands before the number.
        return "有${if (partial) "至少 " else " "}$count 条未发出的消息没能恢复。$suffix"
    }

    // ---- 邀请 ----

    /** 邀请卡片的标题。 */
    fun headline(invite: InviteSummary): String {
        // A blank tenant name falls back to a generic word, and a blank inviter drops the inviter
        // from the headline.
        val name = invite.tenantName.trim().ifEmpty { "企业" }
        val inviter = invite.inviterName.trim()
        return if (inviter.isEmpty()) "$name 邀请你加入" else "$inviter 邀请你加入$name"
    }

    /**
     * 处理邀请失败后的去处：网络问题原地提示；邀请已不存在时从列表拿掉，拿空了回登录页；其他码原地提示。
     */
    fun afterError(invites: List<InviteSummary>, inviteId: Long, code: Int?, network: Boolean): InviteOutcome {
        // The network flag takes priority over any code, and the list is returned unchanged.
        if (network || code == null) return InviteOutcome.Stay(invites, "网络不可用，请稍后再试")
        if (code in INVITE_GONE) {
            // All entries with this inviteId are removed. If none matched, rest equals the input,
            // so the user stays unless that list was already empty.
            val rest = invites.filter { it.inviteId != inviteId }
            return if (rest.isEmpty()) InviteOutcome.BackToLogin("邀请已失效") else InviteOutcome.Stay(rest, "邀请已失效")
        }
        return InviteOutcome.Stay(invites, "操作没有成功，请稍后再试（$code）")
    }

    /** 会议邀请结果：全成功报人数；有失败时报失败人数。空表为 null。 */
    fun inviteSummary(items: List<MeetingInviteResult>): String? {
        if (items.isEmpty()) return null
        // Any non-zero code counts as a failure. Five results with two failures give "已邀请 3 人，2
        // 人没有邀请成功".
        val failed = items.count { it.code != 0 }
        val ok = items.size - failed
        return when {
            failed == 0 -> "已邀请 $ok 人"
            ok == 0 -> "邀请没有发出（$failed 人）"
            else -> "已邀请 $ok 人，$failed 人没有邀请成功"
        }
    }

    // ---- 卡片 ----

    /** 卡片的按钮。回调按钮在消息发出 [CALLBACK_TTL] 之后不能再点；没有助手入口时不出助手页按钮。 */
    fun buttons(card: CardContent, elapsedMs: Long, hasAssistant: Boolean): List<CardButton> =
        card.actions.mapNotNull { button(it, elapsedMs, hasAssistant) }

    /** 字段绑了动作时点字段的去处。 */
    fun fieldTap(card: CardContent, field: CardField): CardButton? =
        field.action?.let { button(it, 0L, true) }?.takeIf { it.tap != CardTap.DISABLED }

    /**
     * Returning null drops the button from buttons(). Only an assistant native page without an
     * assistant entry is dropped. Unknown types still appear but as DISABLED. A callback becomes
     * DISABLED only when elapsedMs is strictly greater than CALLBACK_TTL. fieldTap passes 0 and
     * true, so field callbacks never expire.
     */
    private fun button(action: CardAction, elapsedMs: Long, hasAssistant: Boolean): CardButton? = when (action.type) {
        "url" -> CardButton(action.text, CardTap.URL, url = action.url, key = action.key)
        "miniapp" -> CardButton(action.text, CardTap.APP, appId = action.appId, path = action.path, key = action.key)
        "callback" -> CardButton(
            action.text, if (elapsedMs > CALLBACK_TTL) CardTap.DISABLED else CardTap.CALLBACK, key = action.key,
        )
        "native" -> action.native?.takeUnless { it.isAssistant && !hasAssistant }?.let {
            // The native target's page and id travel on the button, so the caller can open that
            // page without reading the action again.
            CardButton(action.text, CardTap.NATIVE, key = action.key, nativePage = it.page, nativeId = it.id)
        }
        else -> CardButton(action.text, CardTap.DISABLED, key = action.key)
    }

    // ---- 通话 ----

    fun isGroup(call: ServerCall): Boolean = call.convType == 2

    /**
     * If the user appears more than once, the first entry wins.
     */
    fun participant(userId: Long, participants: List<CallParticipant>): CallParticipant? =
        participants.firstOrNull { it.userId == userId }

    /** 我在这通电话里的状态；不在名单里为 null。 */
    fun stateOf(call: ServerCall, userId: Long): String? = participant(userId, call.participants)?.state

    /**
     * Keeps the participants' order and includes only those whose state is exactly "joined".
     */
    fun joined(call: ServerCall): List<Long> = call.participants.filter { it.state == "joined" }.map { it.userId }

    /** 振铃中或已加入都算还在这通电话里。 */
    fun busy(state: String?): Boolean = state == "ringing" || state == "joined"

    // ---- 位置 ----

    /** 两点间的球面距离（米）。 */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Haversine formula. Example: one degree of latitude along a meridian gives about 111,195
        // m.
        val rad = PI / 180.0
        val dLat = (lat2 - lat1) * rad
        val dLng = (lng2 - lng1) * rad
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1 * rad) * cos(lat2 * rad) * sin(dLng / 2) * sin(dLng / 2)
        // min caps sqrt(a) at 1 so that rounding cannot push asin outside its domain for nearly
        // opposite points.
        return 2 * EARTH_RADIUS * asin(min(1.0, sqrt(a)))
    }

    /** WGS-84 → GCJ-02；境外坐标不变。 */
    fun wgs84ToGcj02(lat: Double, lng: Double): Pair<Double, Double> {
        // Points outside this latitude and longitude box are returned unchanged.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return lat to lng
        // The offsets are computed in a frame centred on 105°E, 35°N.
        val x = lng - 105.0
        val y = lat - 35.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        // These lines turn the offsets into degrees. Latitude uses the meridian radius
        // a(1-e²)/(1-e²sin²φ)^1.5, and longitude uses a/√(1-e²sin²φ)·cosφ.
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - GCJ_EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / (GCJ_A * (1 - GCJ_EE) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (GCJ_A / sqrtMagic * cos(radLat) * PI)
        return (lat + dLat) to (lng + dLng)
    }

    /** 发出去的地点：名称、地址去掉首尾空白并限长，没有名称时用地址。 */
    fun forSending(place: Place): Place {
        // take counts UTF-16 chars, so a cut can split a surrogate pair. Name and address are
        // trimmed before being cut.
        val address = place.address.trim().take(200)
        return Place(place.latitude, place.longitude, place.name.trim().take(100).ifEmpty { address.take(100) }, address)
    }

    /** 用新收到的各人位置覆盖旧的。 */
    fun replace(
        positions: Map<Long, LocationSharePacer.Fix>,
        fixes: List<LocationSharePosition>,
    ): Map<Long, LocationSharePacer.Fix> {
        // The copy keeps existing users in their positions and appends new ones. If fixes lists
        // the same userId twice, the later fix wins.
        val next = LinkedHashMap(positions)
        for (p in fixes) next[p.userId] = LocationSharePacer.Fix(p.latitude, p.longitude, p.accuracy, p.heading)
        return next
    }

    /** 只留还在共享里的人的位置。 */
    fun prune(positions: Map<Long, LocationSharePacer.Fix>, share: LocationShare): Map<Long, LocationSharePacer.Fix> =
        positions.filterKeys { share.has(it) }

    // ---- 相册 ----

    /** 新的在前；同一时刻按 id 从大到小。 */
    val NEWEST_FIRST: Comparator<AlbumImage> =
        compareByDescending<AlbumImage> { it.dateAdded }.thenByDescending { it.id }

    /** 「最近项目」在前，再按相册分组；封面是各组最新的一张。 */
    fun group(images: List<AlbumImage>): List<Album> {
        // With no images there is no album at all, not even the recent one.
        if (images.isEmpty()) return emptyList()
        val out = ArrayList<Album>()
        // The cover is images.first(), so it is the newest image only when the input is sorted by
        // NEWEST_FIRST. The same holds for each bucket below.
        out.add(Album(ALL_ALBUMS, RECENT, images.size, images.first().id))
        // groupBy keeps the order in which buckets first appear. Blank bucket names are shown as
        // 其他.
        images.groupBy { it.bucketId }.forEach { (id, list) ->
            out.add(Album(id, list.first().bucketName.ifBlank { "其他" }, list.size, list.first().id))
        }
        return out
    }

    /**
     * An id not found in the list falls back to the recent album's name.
     */
    fun nameOf(albumId: Long, albums: List<Album>): String =
        albums.firstOrNull { it.id == albumId }?.name ?: RECENT

    fun filter(albumId: Long, images: List<AlbumImage>): List<AlbumImage> =
        if (albumId == ALL_ALBUMS) images else images.filter { it.bucketId == albumId }

    /**
     * Selected ids missing from byId, or duplicated in the selection, are added as 0 or counted
     * again.
     */
    fun totalBytes(selection: PickSelection, byId: Map<Long, AlbumImage>): Long =
        selection.ids.sumOf { byId[it]?.size ?: 0L }

    /** 「原图」开关上的字；勾上且有大小时带上总大小。 */
    fun original(totalBytes: Long, checked: Boolean): String =
        if (checked && totalBytes > 0L) "原图（${format(totalBytes)}）" else "原图"

    /** 头像裁剪：平移不能让图片边缘进入裁剪框。 */
    fun clampPan(width: Int, height: Int, side: Float, zoom: Float, pan: Pan): Pan {
        // An image with no size is centred.
        if (width <= 0 || height <= 0) return Pan(0f, 0f)
        // Cover scaling: the shorter side fills the crop square before zooming. For 400×200 with
        // side 200 and zoom 1, scale is 1, limitX is 100 and limitY is 0.
        val scale = max(side / width, side / height) * zoom
        val limitX = max(0f, (width * scale - side) / 2f)
        val limitY = max(0f, (height * scale - side) / 2f)
        // Each axis is clamped separately to plus or minus half the overflow, so the image always
        // covers the square.
        return Pan(pan.x.coerceIn(-limitX, limitX), pan.y.coerceIn(-limitY, limitY))
    }

    // ---- 查找 ----

    /** 按手机号查到的人：去掉自己，同企业的排前面。 */
    fun rows(selfTenantId: Long, people: List<Pair<User, Boolean>>): ArrayList<User> =
        people.filterNot { it.second }.map { it.first }
            .sortedBy { if (it.tenantId == selfTenantId) 0 else 1 }
            .toCollection(ArrayList())

    // ---- 表情 ----

    /** `[名]` 表情的名字，下标即占位字符 `U+E000+index`。 */
    val NAMES: Array<String> = arrayOf(
        "微笑", "大笑", "偷笑", "害羞", "流泪", "生气", "惊讶", "疑问", "得意", "再见",
        "鼓掌", "握手", "抱拳", "强", "弱", "OK", "玫瑰", "爱心", "心碎", "咖啡", "蛋糕", "礼物",
    )

    /** 表情面板里的常用 emoji 码点，文本里出现时按表情排版。 */
    val CODEPOINTS: IntArray = intArrayOf(
        0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x1F4AA,
        0x1F91D, 0x1F44B, 0x1F440, 0x1F525, 0x1F389, 0x1F4AF,
        0x1F496, 0x1F494, 0x1F339, 0x1F37B, 0x2705, 0x274C,
        0x2753, 0x2757, 0x1F4A4, 0x1F648, 0x1F31E, 0x1F319,
        0x1F50B, 0x1F50C, 0x1F697, 0x1F4CD, 0x1F4F7, 0x1F4DE,
        0x23F0, 0x1F4A9,
    )

    /** 相册选择器的「全部」。 */
    const val ALL_ALBUMS = Long.MIN_VALUE
    private const val RECENT = "最近项目"
    private const val FILE_HELPER = "文件传输助手"
    /**
     * Eleven digits: a 1, then 3–9, then nine more digits; input with spaces or a + prefix does
     * not match.
     */
    private val PHONE = Regex("^1[3-9]\\d{9}$")
    /**
     * Codes for which afterError removes the invite from the list.
     */
    private val INVITE_GONE = setOf(9500, 9501, 9502)
    /**
     * Seven days in milliseconds (604,800,000), compared with the age of the card message.
     */
    private const val CALLBACK_TTL = 7L * 24 * 3600 * 1000
    /**
     * Mean Earth radius in metres, used only by distanceMeters.
     */
    private const val EARTH_RADIUS = 6371008.8
    /**
     * Used by wgs84ToGcj02 as the semi-major axis a in its radius terms.
     */
    private const val GCJ_A = 6378245.0
    /**
     * Used by wgs84ToGcj02 as the squared eccentricity e² in its radius terms.
     */
    private const val GCJ_EE = 0.00669342162296594323
}
