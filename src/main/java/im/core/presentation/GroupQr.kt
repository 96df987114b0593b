/*
 * Decision and display rules behind several screens: classifying scanned text, group-join errors,
 * the login captcha gate, calendar drafts and reminder slots, meeting times, viewer entries for
 * videos, chat-locate steps, friend relations, announcement list merging, tag removal and the assistant
 * apps' permission blocks.
 */
package im.core.presentation

import im.core.model.AccountTags
import im.core.model.Announcement
import im.core.model.ApiException
import im.core.model.CalendarEvent
import im.core.model.CaptchaTicket
import im.core.model.Friend
import im.core.model.FriendRequest
import im.core.model.MessageGap
import im.core.model.PersonTag
import im.core.model.User
import im.core.protocol.AssistantApp
import im.core.protocol.FileContent
import im.data.network.SmsCodeResp
import java.io.IOException
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object GroupQr {

    // ---- 扫码 ----

    /**
     * 扫到的文字是什么：`imqr://` 的群、登录、迁移、个人、网页登录与应用码；登录域名下的链接按同样的路径认；
     * 其他 http(s) 链接是网页，剩下的是文字。
     */
    fun of(text: String, loginHost: String?): ScanTarget {
        // Surrounding whitespace is trimmed first, so a scanned code with a trailing newline still
        // matches the prefix checks below.
        val raw = text.trim()
        // Checked before any URI parsing, so migrate codes keep their whole raw text and are
        // recognised even where java.net.URI would reject the string.
        if (raw.startsWith("imqr://migrate/")) return ScanTarget.Migrate(raw)
        // URI throws on malformed text; runCatching turns that into null, which gives a null
        // scheme and falls through to Text.
        val uri = runCatching { URI(raw) }.getOrNull()
        // The scheme and the host are lowercased, but loginHost is compared as given, so only a
        // lowercase loginHost can match.
        val scheme = uri?.scheme?.lowercase(Locale.ROOT)
        val path = when {
            scheme == "imqr" -> listOfNotNull(uri.host) + uri.path.orEmpty().split('/')
            (scheme == "https" || scheme == "http") && loginHost != null &&
                uri.host?.lowercase(Locale.ROOT) == loginHost -> uri.path.orEmpty().split('/')
            // These returns leave the function from inside the when, so plain web links and text
            // never reach the filter or the query parsing.
            scheme == "https" || scheme == "http" -> return ScanTarget.Web(raw)
            else -> return ScanTarget.Text(raw)
        }.filter { it.isNotEmpty() }
        // Pairs without '=' or with an empty key are dropped, only values are URL-decoded, and
        // with a repeated key the last value wins.
        val query = uri.rawQuery.orEmpty().split('&').mapNotNull {
            val i = it.indexOf('=')
            if (i > 0) it.substring(0, i) to java.net.URLDecoder.decode(it.substring(i + 1), "UTF-8") else null
        }.toMap()
        val arg = path.getOrNull(1)
        // "user/42?code=x" gives Person(42, "x"); "user/abc" gives Person(0, "abc").
        // "web-login/7/tok" gives WebLogin(7, "tok"). A null from any branch, such as an unknown
        // first segment, a missing argument or a non-numeric id, falls back to Text for imqr and
        // to Web for login-host links.
        return when (path.firstOrNull()) {
            "group" -> arg?.let { ScanTarget.Group(it) }
            "login" -> arg?.let { ScanTarget.Login(it) }
            "user" -> arg?.let { ScanTarget.Person(it.toLongOrNull() ?: 0L, query["code"] ?: it.takeIf { c -> c.toLongOrNull() == null }) }
            "web-login" -> arg?.toLongOrNull()?.let { appId -> path.getOrNull(2)?.let { ScanTarget.WebLogin(appId, it) } }
            "app" -> arg?.toLongOrNull()?.let { ScanTarget.App(it, query["path"].orEmpty()) }
            else -> null
        } ?: if (scheme == "imqr") ScanTarget.Text(raw) else ScanTarget.Web(raw)
    }

    /** 群二维码加入失败的说法；负数是没连上。 */
    fun joinError(code: Int, sharerName: String): String = when {
        // Negative codes are those from failCode for failures that are not ApiException.
        code < 0 -> "网络不可用，请检查网络后重试"
        code == 4000 -> "群聊不存在"
        code == 4002 -> "该群已解散"
        code == 4005 -> "二维码已失效"
        code == 4007 -> "群成员已满"
        // A blank sharer name switches to a wording that names nobody.
        code == 4008 -> if (sharerName.isBlank()) "分享人已不在群里，二维码已失效" else "$sharerName 已不在群里，二维码已失效"
        else -> "无法加入群聊（$code）"
    }

    /** 接口错误给它的码，其他失败为 -1。 */
    fun failCode(t: Throwable): Int = (t as? ApiException)?.code ?: -1

    /** 一般操作失败的提示。 */
    fun error(e: Throwable): String = when (e) {
        is ApiException -> "操作没有成功，请稍后再试（${e.code}）"
        is IOException -> "网络不可用，请稍后再试"
        else -> "操作没有成功，请稍后再试"
    }

    // ---- 登录验证码 ----

    /**
     * 发短信验证码前先过人机验证（配置了 [captchaAppId] 时）：取消就不发，验证失败给出原因；
     * 通过后带着票据请求，发出后提示并返回重发间隔。
     */
    suspend fun send(
        captchaAppId: String,
        ask: suspend (String) -> CaptchaResult,
        request: suspend (CaptchaTicket?) -> SmsCodeResp,
        toast: (String) -> Unit,
    ): SmsSendOutcome {
        // Stays null when no captcha is configured, so the request goes out without a ticket.
        var ticket: CaptchaTicket? = null
        // An empty app id skips the captcha step entirely.
        if (captchaAppId.isNotEmpty()) {
            when (val r = ask(captchaAppId)) {
                CaptchaResult.Cancelled -> return SmsSendOutcome.Cancelled
                is CaptchaResult.Failed -> return SmsSendOutcome.Failed(r.message)
                is CaptchaResult.Passed -> ticket = r.ticket
            }
        }
        // If request throws, the exception propagates and no toast is shown; the toast comes only
        // after a response has been returned.
        val resp = request(ticket)
        toast("验证码已发送")
        return SmsSendOutcome.Sent(resp.retryAfter)
    }

    // ---- 日程 ----

    /** 输入的文字：去掉控制字符，单行时换行变空格，最多 [max] 个字。 */
    fun clean(text: String, max: Int, singleLine: Boolean): String {
        var s = OrgTree.strip(if (singleLine) text.replace('\n', ' ').replace('\r', ' ') else text)
        // Counting is in code points, so a surrogate-pair emoji is never split: with max 3, "a😀bc"
        // becomes "a😀b".
        if (s.codePointCount(0, s.length) > max) s = s.substring(0, s.offsetByCodePoints(0, max))
        return s
    }

    /** 新日程：当天从下一个整半点开始，其他日子取同一钟点；一小时，提前 15 分钟提醒。 */
    fun new(date: LocalDate, now: Long): CalendarDraft {
        // Rounds down to a half-hour boundary of epoch time and then adds one step, so 10:10 gives
        // 10:30, and exactly 10:00 also gives 10:30, never the current time.
        val nextHalfHour = (now / 1_800_000L + 1) * 1_800_000L
        // Other days reuse the time of day of that next half hour, taken through CalendarTime.
        val startAt = if (date == CalendarTime.dateOf(now)) nextHalfHour
        else CalendarTime.at(date, CalendarTime.timeOf(nextHalfHour))
        // The end is the start plus one hour; the only default reminder is 15 minutes before.
        return CalendarDraft("", false, startAt, startAt + 60 * 60_000L, null, "", listOf(15), emptyList(), false)
    }

    /** 回复情况：人数大于 0 才写上。 */
    fun `attendeeSummary$add`(count: Int, label: String, parts: MutableList<String>) {
        // A zero or negative count adds nothing, so the summary only names replies that actually
        // exist.
        if (count > 0) parts.add("$count 人$label")
    }

    /** 还没到点的提醒：每个日程的每个提醒时间一项；全天日程按当天零点算。 */
    fun reminderSlots(now: Long, events: List<CalendarEvent>): List<Calendars.ReminderSlot> =
        events.flatMap { e ->
            val base = if (e.allDay) CalendarTime.dayStart(CalendarTime.dateOf(e.startAt)) else e.startAt
            // distinct drops repeated minute offsets; the slot fires m minutes before base, so a
            // 10:00 start with 15 gives 9:45. The filter keeps only slots strictly after now.
            e.reminders.distinct().map { m -> Calendars.ReminderSlot(e.eventId, m, base - m * 60_000L) }
        }.filter { it.at > now }

    // ---- 会议 ----

    private val FULL_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")

    fun fullTime(ms: Long): String = FULL_TIME.format(Instant.ofEpochMilli(ms).atZone(MEETING_ZONE))

    /** 会议时长：「1小时5分钟」「5分钟」「30秒」。 */
    fun duration(ms: Long): String {
        // Integer division truncates: 3,930,000 ms gives h=1, m=5, "1小时5分钟"; 90 s gives "1分钟".
        // Seconds appear only when the duration is under a minute.
        val s = ms / 1000
        val h = s / 3600
        val m = s % 3600 / 60
        return when {
            h > 0 -> if (m > 0) "${h}小时${m}分钟" else "${h}小时"
            m > 0 -> "${m}分钟"
            else -> "${s}秒"
        }
    }

    // ---- 图片与视频 ----

    /** 视频文件消息在查看器里的一项；[expired] 为真时服务端文件已过期。 */
    fun video(localId: Long, msgId: Long, file: FileContent, localPath: String, expired: Boolean): ViewerImage {
        // Without video metadata, the thumbnail, size and duration fall back to empty or zero.
        val v = file.video
        return ViewerImage(
            localId, msgId, file.url,
            thumbUrl = v?.thumbUrl.orEmpty(),
            localPath = localPath,
            width = v?.width ?: 0,
            height = v?.height ?: 0,
            name = file.name,
            video = ViewerVideo(v?.durationMs ?: 0L, file.size, file.mime, expired),
        )
    }

    /** 保存到相册时的文件名：有原名用原名，没有按时刻起名。 */
    fun fileName(item: ViewerImage): String {
        if (item.name.isNotBlank()) return item.name
        // The extension comes from the last URL path segment with the query cut off:
        // ".../b.JPEG?x=1" gives "jpeg". An empty extension or one longer than 5 characters falls
        // back to mp4 for videos and jpg otherwise.
        val ext = item.url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            .lowercase(Locale.ROOT).takeIf { it.length in 1..5 } ?: if (item.video != null) "mp4" else "jpg"
        // The current millisecond makes repeated saves produce different names.
        return "IMG_${System.currentTimeMillis()}.$ext"
    }

    // ---- 聊天 ----

    /**
     * 跳到 [seq] 的下一步：本地已有就停；在历史下限以下、或服务端没有的，不在这里；
     * 还没同步到的等拉取；落在缺口里就补缺口；比已加载的更早就往前翻页。
     */
    fun next(
        seq: Long,
        found: Boolean,
        minSeq: Long,
        historyFloor: Long,
        gaps: List<MessageGap>,
        syncedSeq: Long,
        remoteMaxSeq: Long,
        isMember: Boolean,
    ): LocateStep = when {
        // A locally found message ends the search, whatever the other inputs are.
        found -> LocateStep.Local
        // remoteMaxSeq 0 means unknown and is ignored; a known remote max of 100 with seq 120
        // gives NotHere.
        seq <= 0L || seq < historyFloor || (remoteMaxSeq in 1 until seq) -> LocateStep.NotHere
        // Past the synced seq, members wait for a pull. Otherwise the first gap containing seq
        // (inclusive) is filled. Failing that, a seq below a known minSeq pages older, and
        // anything else is taken as Local.
        seq > syncedSeq -> if (isMember) LocateStep.AwaitPull else LocateStep.NotHere
        else -> gaps.firstOrNull { seq in it.fromSeq..it.toSeq }?.let { LocateStep.FillGap(it.fromSeq) }
            ?: if (minSeq > 0L && seq < minSeq) LocateStep.PageOlder else LocateStep.Local
    }

    /** 单聊对方和我的关系。 */
    fun relation(
        selfId: Long,
        user: User?,
        peerId: Long,
        friends: Map<Long, Friend>,
        requests: List<FriendRequest>,
        linked: Set<Long>,
    ): FriendRelation {
        // The order of checks is the precedence: self, bot, linked, friend, incoming, outgoing,
        // stranger. A friend who also has a pending request therefore shows as Friends.
        if (peerId == selfId) return FriendRelation.Self
        if (user?.isBot == true) return FriendRelation.Bot
        if (peerId in linked) return FriendRelation.Linked
        friends[peerId]?.let { return FriendRelation.Friends(it.remark) }
        // Requests with status 1 or 2 are left out of both pending checks.
        val pending = requests.filter { it.status != 1 && it.status != 2 }
        // Incoming is checked before outgoing, so when both directions are pending the peer's
        // request is the one shown.
        pending.firstOrNull { it.fromUserId == peerId && it.toUserId == selfId }
            ?.let { return FriendRelation.Incoming(it.requestId, it.message) }
        if (pending.any { it.fromUserId == selfId && it.toUserId == peerId }) return FriendRelation.Outgoing
        return FriendRelation.Stranger
    }

    // ---- 公告、标签、助手 ----

    /** 服务端列表为准；本地已读、已确认的时刻比服务端新时保留本地的。 */
    fun merge(fresh: List<Announcement>, current: List<Announcement>): List<Announcement> {
        // If current repeats an id, associateBy keeps the last one.
        val byId = current.associateBy { it.announcementId }
        return fresh.map { a ->
            val local = byId[a.announcementId] ?: return@map a
            // The result follows fresh in order and content. Entries only in current are dropped,
            // and only the read and ack times can come from local, whichever is later.
            a.copy(readAt = maxOf(a.readAt, local.readAt), ackedAt = maxOf(a.ackedAt, local.ackedAt))
        }
    }

    /**
     * Every entry with a matching id is replaced in place; if the id is absent the list is
     * returned unchanged, without appending.
     */
    fun replace(list: List<Announcement>, updated: Announcement): List<Announcement> =
        list.map { if (it.announcementId == updated.announcementId) updated else it }

    /** 去掉一个标签：账号标签与各身份下的标签里都拿掉。 */
    fun without(tags: AccountTags, tenantId: Long, tagId: Long): AccountTags {
        // A tag matches only when both the tenant id and the tag id are equal, so the same tag id
        // under another tenant is kept.
        fun keep(t: PersonTag) = !(t.tenantId == tenantId && t.tagId == tagId)
        return tags.copy(
            account = tags.account.filter(::keep),
            identities = tags.identities.map { it.copy(tags = it.tags.filter(::keep)) },
        )
    }

    // ---- 助手应用 ----

    /** 助手可用应用的权限块：读的列名称，写的带上是否危险。 */
    fun blocks(apps: List<AssistantApp>): List<AssistantAppsUi.Block> = apps.map { app ->
        AssistantAppsUi.Block(
            app,
            app.tools.filter { it.kind == "read" }.mapTo(ArrayList()) { it.title },
            app.tools.filter { it.kind != "read" }.mapTo(ArrayList()) { AssistantAppsUi.Write(it.title, it.kind == "danger") },
        )
    }
}
