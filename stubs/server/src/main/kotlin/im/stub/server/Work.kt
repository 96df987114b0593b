// Server stand-in: workbench apps and cards, announcements, page blocks, calendar, feedback, reports, push tokens, web login, app-update manifest.
package im.stub.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class App(val id: Long, val tenantId: Long, val name: String, val homepage: String, val botUserId: Long) {
    var description = ""
    var category = "办公"
    var scopes = listOf("user.basic", "contact.choose", "message.send.user", "org.read", "file.upload", "badge.write")
    val badges = HashMap<Long, Int>()
    val favorites = HashMap<Long, Int>()
    fun wire(viewer: Long, origin: String) = o(
        "app_id" to id, "name" to name, "icon" to "", "description" to description, "category" to category, "homepage_url" to homepage,
        "scopes" to scopes, "domain_whitelist" to listOf(origin.removePrefix("http://").substringBefore(':'), "127.0.0.1"),
        "badge" to (badges[viewer] ?: 0), "is_favorite" to if (viewer in favorites) 1 else 0, "favorite_sort" to (favorites[viewer] ?: 0),
        "sort" to 0, "bot_user_id" to botUserId, "menu" to listOf(o("text" to "主页", "type" to "open", "path" to "/")), "pc_homepage_url" to "",
    )
}

class Announcement(val id: Long, val tenantId: Long, val appId: Long, val title: String, val body: String, val level: Int, val publisher: String) {
    val publishedAt = now()
    val readAt = HashMap<Long, Long>()
    val ackedAt = HashMap<Long, Long>()
    var coverUrl = ""
    fun wire(s: Store, viewer: Long) = o(
        "announcement_id" to id, "source" to if (appId > 0) "app" else "tenant", "source_name" to (s.work.apps[appId]?.name ?: s.tenants[tenantId]?.name ?: ""),
        "publisher_name" to publisher, "title" to title, "body" to body, "level" to level, "published_at" to publishedAt, "expire_at" to 0,
        "read_at" to (readAt[viewer] ?: 0), "acked_at" to (ackedAt[viewer] ?: 0), "cover_url" to coverUrl, "app_id" to appId,
    )
}

class Event(val id: Long, val organizerId: Long) {
    var title = ""
    var startAt = 0L
    var endAt = 0L
    var allDay = 0
    var meeting = 0
    var meetingId = 0L
    var location: JsonElement? = null
    var notes = ""
    var reminders = listOf<Int>()
    val attendees = LinkedHashMap<Long, Int>() // user -> rsvp (0 none, 1 yes, 2 no, 3 maybe)
    val createdAt = now()
    var updatedAt = now()
    var cancelled = false
    fun wire() = o(
        "event_id" to id, "organizer_id" to organizerId, "title" to title, "start_at" to startAt, "end_at" to endAt, "all_day" to allDay,
        "meeting" to meeting, "location" to location, "notes" to notes, "reminders" to reminders.map { o("minutes" to it) },
        "attendees" to attendees.map { (u, r) -> o("user_id" to u, "rsvp" to r) }, "created_at" to createdAt, "updated_at" to updatedAt,
    )
}

class Work(private val s: Store) {
    val apps = LinkedHashMap<Long, App>()
    val announcements = LinkedHashMap<Long, Announcement>()
    val mutedAnnouncements = HashSet<Long>()
    val events = LinkedHashMap<Long, Event>()
    val eventVersions = HashMap<Long, HashMap<Long, Long>>() // user -> event -> version
    val calVersion = HashMap<Long, Long>()
    val eventIdem = HashMap<String, Long>()
    val feedback = LinkedHashMap<Long, JsonObject>()
    val feedbackOwner = HashMap<Long, Long>()
    val reports = LinkedHashMap<Long, JsonObject>()
    val pushTokens = LinkedHashMap<String, JsonObject>()
    val authCodes = HashMap<String, Pair<Long, Long>>() // code -> user, app
    val webLogins = HashMap<String, String>() // app:code -> state
    val personQr = HashMap<String, Pair<Long, Long>>()
    val orgStamp = HashMap<Long, Long>()
    val links = ArrayList<JsonObject>()
    val tags = ArrayList<Pair<Long, JsonObject>>()
    var pageVersion = 1
    val blocks = ArrayList<JsonObject>()

    fun linkTenants(link: JsonObject) = listOf(link.long("tenant_id") ?: 0L, link.long("from_tenant_id") ?: 0L)

    fun seed(t: Tenant, admin: User, bot: User) {
        val app = App(s.id(), t.id, "审批", s.server.url + "/apps/approval/", bot.id).apply { description = "请假、报销审批" }
        apps[app.id] = app
        Announcement(s.id(), t.id, 0, "欢迎使用", "这是组织的第一条公告。", 1, admin.name).also { announcements[it.id] = it }
        blocks += o("block_id" to s.id(), "rev" to 1, "source" to "tenant", "slot" to "workbench.top", "type" to "banner", "sort" to 0,
            "start_at" to 0, "end_at" to 0, "closable" to true, "content" to o("text" to "欢迎来到工作台", "level" to "info"))
    }

    fun bumpEvent(e: Event) {
        e.updatedAt = now()
        for (uid in e.attendees.keys + e.organizerId) {
            val v = (calVersion[uid] ?: 0L) + 1
            calVersion[uid] = v
            eventVersions.getOrPut(uid) { HashMap() }[e.id] = v
        }
    }

    fun event(id: Long, uid: Long): Event {
        val e = events[id]?.takeIf { !it.cancelled && (it.organizerId == uid || uid in it.attendees) } ?: throw ApiError(10000, "日程不存在")
        return e
    }

    fun applyEvent(e: Event, b: JsonObject) {
        b.str("title")?.let { e.title = it }
        b.long("start_at")?.let { e.startAt = it }
        b.long("end_at")?.let { e.endAt = it }
        b.int("all_day")?.let { e.allDay = it }
        b.int("meeting")?.let { e.meeting = it }
        if (b.containsKey("location")) e.location = b["location"]
        b.str("notes")?.let { e.notes = it }
        if (b.containsKey("reminders")) e.reminders = b.arr("reminders").mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() ?: (it as? JsonObject)?.int("minutes") }
        val ids = if (b.containsKey("attendee_ids")) b.longs("attendee_ids") else if (b.containsKey("attendees"))
            b.arr("attendees").mapNotNull { (it as? JsonObject)?.long("user_id") ?: (it as? JsonPrimitive)?.content?.toLongOrNull() } else null
        if (ids != null) {
            val keep = ids.filter { s.users[it] != null && it != e.organizerId }.toSet()
            e.attendees.keys.retainAll(keep + e.organizerId)
            keep.forEach { e.attendees.putIfAbsent(it, 0) }
        }
        e.attendees.putIfAbsent(e.organizerId, 1)
        if (e.endAt < e.startAt) throw ApiError(1000, "结束时间早于开始时间")
    }

    /** The meeting of an event: made on first entry, with the attendees invited. */
    fun eventMeeting(e: Event): Meeting {
        s.live.meetings[e.meetingId]?.takeIf { it.status == 1 }?.let { return it }
        val m = s.live.create(e.organizerId, e.title, emptyList(), false, true)
        m.eventId = e.id
        m.endBy = maxOf(e.endAt, now() + 3600_000L)
        e.meetingId = m.id
        s.live.invite(m, e.organizerId, e.attendees.keys.filter { it != e.organizerId })
        return m
    }
}

fun Routes.workRoutes() {
    // workbench apps
    get("/apps") {
        val origin = server.url
        val bots = s.users.values.filter { it.kind == 2 && it.tenantId == me.tenantId }.map { it.id }
        o("items" to s.work.apps.values.filter { it.tenantId == me.tenantId }.map { it.wire(me.id, origin) },
            "system_bot_user_ids" to bots, "security_bot_user_ids" to emptyList<Long>())
    }
    get("/apps/{id}") {
        val app = s.work.apps[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(7005, "应用不存在或不可见")
        app.wire(me.id, server.url)
    }
    post("/apps/{id}/auth-code") {
        val app = s.work.apps[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(7005, "应用不存在或不可见")
        val code = s.token("ac")
        s.work.authCodes[code] = me.id to app.id
        o("code" to code, "expires_in" to 300, "tenant_id" to me.tenantId)
    }
    get("/apps/auth-code/{code}", authed = false) {
        val (uid, appId) = s.work.authCodes.remove(ps("code")) ?: throw ApiError(7001, "code invalid")
        o("user" to s.user(uid).wire(), "app_id" to appId)
    }
    put("/apps/{id}/badge") {
        val app = s.work.apps[p("id")] ?: throw ApiError(7005, "应用不存在或不可见")
        app.badges[me.id] = body.int("count") ?: 0
        o("items" to s.work.apps.values.filter { it.tenantId == me.tenantId }.map { o("app_id" to it.id, "count" to (it.badges[me.id] ?: 0)) },
            "total" to s.work.apps.values.sumOf { it.badges[me.id] ?: 0 })
    }
    post("/cards/action") {
        val c = s.conv(body.long("cid") ?: 0, me.id)
        val m = c.msgs.firstOrNull { it.seq == body.long("msg_seq") && it.type == "card" } ?: throw ApiError(4003, "消息不存在或已撤回")
        val card = m.content as JsonObject
        val action = card.arr("actions").map { it as JsonObject }.firstOrNull { it.str("key") == body.str("key") } ?: throw ApiError(4003, "按钮已失效")
        val updated = JsonObject(card + o("status" to o("text" to "${me.name} 已${action.str("text") ?: "处理"}", "color" to "green"), "actions" to emptyList<Any>()))
        s.post(c, m.senderId, "card_update", o("target_seq" to m.seq, "card" to updated, "target_sig" to m.sig))
        o("toast" to "已${action.str("text") ?: "处理"}", "updated" to true)
    }
    // the bot of an app posts a card into a one-to-one conversation (used by a mini app's server)
    post("/apps/{id}/cards") {
        val app = s.work.apps[p("id")] ?: throw ApiError(7005, "应用不存在或不可见")
        val to = s.user(body.long("user_id") ?: me.id)
        val c = s.single(app.botUserId, to.id)
        val card = JsonObject((body.obj("card") ?: o("title" to app.name)) + ("app_id" to j(app.id)))
        o("msg_seq" to s.post(c, app.botUserId, "card", card).seq, "cid" to c.cid)
    }

    // web login by scan (a third-party site shows imqr codes of an app)
    post("/web-login/scan") {
        val app = s.work.apps[body.long("app_id") ?: 0]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(7005, "应用不存在或不可见")
        val key = "${app.id}:${body.need("code")}"
        if (s.work.webLogins[key] == "confirmed") throw ApiError(7014, "二维码已使用")
        s.work.webLogins[key] = "scanned"
        o("title" to "登录 ${app.name}", "items" to listOf(o("label" to "账号", "value" to me.name), o("label" to "组织", "value" to (s.tenants[me.tenantId]?.name ?: ""))))
    }
    post("/web-login/confirm") {
        val key = "${body.long("app_id")}:${body.need("code")}"
        if (s.work.webLogins[key] != "scanned") throw ApiError(7015, "请重新扫码")
        s.work.webLogins[key] = "confirmed"
        null
    }
    post("/web-login/cancel") { s.work.webLogins["${body.long("app_id")}:${body.need("code")}"] = "cancelled"; null }

    // announcements
    get("/announcements") {
        val appId = ql("app_id") ?: 0
        o("items" to s.work.announcements.values.filter { it.tenantId == me.tenantId && (appId == 0L || it.appId == appId) }.reversed().map { it.wire(s, me.id) })
    }
    post("/announcements") {
        if (me.orgAdmin == 0) throw ApiError(3002, "你没有这项管理权限")
        val a = Announcement(s.id(), me.tenantId, body.long("app_id") ?: 0, body.need("title"), body.str("body") ?: "", body.int("level") ?: 1, me.name)
        a.coverUrl = body.str("cover_url") ?: ""
        s.work.announcements[a.id] = a
        server.notify(s.tenantUsers(me.tenantId).map { it.id }, "announcement.published", a.wire(s, 0))
        a.wire(s, me.id)
    }
    post("/announcements/{id}/read") {
        val a = s.work.announcements[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(9000, "公告不存在")
        a.readAt.putIfAbsent(me.id, now())
        a.wire(s, me.id)
    }
    post("/announcements/{id}/ack") {
        val a = s.work.announcements[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(9000, "公告不存在")
        a.readAt.putIfAbsent(me.id, now()); a.ackedAt.putIfAbsent(me.id, now())
        a.wire(s, me.id)
    }
    put("/announcements/mute") {
        if (body.bool("muted") == true) s.work.mutedAnnouncements += me.id else s.work.mutedAnnouncements -= me.id
        o("muted" to (me.id in s.work.mutedAnnouncements))
    }
    get("/announcements/mute") { o("muted" to (me.id in s.work.mutedAnnouncements)) }

    // page blocks
    get("/page-blocks") {
        val version = "v" + s.work.pageVersion
        if (q("version") == version) return@get o("unchanged" to true, "version" to version)
        o("version" to version, "items" to s.work.blocks, "hide" to emptyList<String>(), "allow" to listOf("assistant", "drive"))
    }

    // calendar
    get("/calendar/sync") {
        val since = ql("since") ?: 0
        val limit = (ql("limit") ?: 200).toInt()
        val changed = s.work.eventVersions[me.id].orEmpty().filter { it.value > since }.entries.sortedBy { it.value }
        val page = changed.take(limit)
        o("items" to page.map { (id, _) ->
            val e = s.work.events.getValue(id)
            val gone = e.cancelled || (e.organizerId != me.id && me.id !in e.attendees)
            o("event_id" to id, "removed" to gone, "event" to if (gone) null else e.wire())
        }, "version" to (page.lastOrNull()?.value ?: (s.work.calVersion[me.id] ?: 0)), "has_more" to (changed.size > limit), "reset" to false)
    }
    post("/calendar/events") {
        val idem = body.str("idem") ?: body.str("client_req_id") ?: body.str("request_id")
        idem?.let { k -> s.work.eventIdem["${me.id}:$k"]?.let { return@post s.work.events.getValue(it).wire() } }
        val e = Event(s.id(), me.id)
        s.work.applyEvent(e, body)
        if (e.title.isBlank()) throw ApiError(1000, "标题不能为空")
        s.work.events[e.id] = e
        idem?.let { s.work.eventIdem["${me.id}:$it"] = e.id }
        s.work.bumpEvent(e)
        server.notify(e.attendees.keys.filter { it != me.id }, "calendar.changed", o("event_id" to e.id))
        e.wire()
    }
    get("/calendar/events/{id}") { s.work.event(p("id"), me.id).wire() }
    put("/calendar/events/{id}") {
        val e = s.work.event(p("id"), me.id)
        if (e.organizerId != me.id) throw ApiError(10001, "只有组织者能修改日程")
        val before = e.attendees.keys.toSet()
        s.work.applyEvent(e, body)
        s.work.bumpEvent(e)
        (before - e.attendees.keys).forEach { uid -> val v = (s.work.calVersion[uid] ?: 0L) + 1; s.work.calVersion[uid] = v; s.work.eventVersions.getOrPut(uid) { HashMap() }[e.id] = v }
        server.notify((before + e.attendees.keys).filter { it != me.id }, "calendar.changed", o("event_id" to e.id))
        e.wire()
    }
    post("/calendar/events/{id}/cancel") {
        val e = s.work.event(p("id"), me.id)
        if (e.organizerId != me.id) throw ApiError(10001, "只有组织者能修改日程")
        e.cancelled = true
        s.work.bumpEvent(e)
        server.notify(e.attendees.keys.filter { it != me.id }, "calendar.changed", o("event_id" to e.id))
        null
    }
    post("/calendar/events/{id}/rsvp") {
        val e = s.work.event(p("id"), me.id)
        e.attendees[me.id] = body.int("rsvp") ?: 0
        s.work.bumpEvent(e)
        e.wire()
    }
    get("/calendar/events/{id}/meeting") {
        val e = s.work.event(p("id"), me.id)
        val m = s.live.meetings[e.meetingId]
        o("open_at" to e.startAt - 15 * 60_000, "meeting" to m?.let { s.live.meetingWire(it, me.id) })
    }
    post("/calendar/events/{id}/meeting") {
        val e = s.work.event(p("id"), me.id)
        if (e.meeting != 1) throw ApiError(10003, "该日程没有会议")
        if (now() < e.startAt - 15 * 60_000) throw ApiError(10004, "会议尚未开始")
        val m = s.work.eventMeeting(e)
        m.members.getOrPut(me.id) { MMember(me.id, 1).apply { state = "invited" } }
        JsonObject(s.live.enter(m, me.id, req.header("x-device-type") ?: "android", req.header("x-device-id") ?: "", body.bool("replace") ?: false) +
            ("invite_results" to j(emptyList<Any>())))
    }

    // feedback and reports
    get("/feedback") {
        val before = ql("before_id") ?: Long.MAX_VALUE
        val limit = (ql("limit") ?: 20).toInt()
        val mine = s.work.feedback.filter { s.work.feedbackOwner[it.key] == me.id && it.key < before }.values.reversed()
        o("items" to mine.take(limit), "has_more" to (mine.size > limit))
    }
    get("/feedback/{id}") {
        s.work.feedback[p("id")]?.takeIf { s.work.feedbackOwner[p("id")] == me.id } ?: throw ApiError(11000, "反馈不存在")
    }
    post("/feedback") {
        val key = "${me.id}:${body.need("client_feedback_id")}"
        s.work.feedback.values.firstOrNull { it.str("client_key") == key }?.let { return@post it }
        val content = body.need("content")
        if (content.codePointCount(0, content.length) > 500) throw ApiError(1000, "内容过长")
        val id = s.id()
        val f = o("feedback_id" to id, "type" to (body.int("type") ?: 1), "content" to content, "images" to body.strs("images"),
            "device" to (body.obj("device") ?: o()), "crash" to body.obj("crash"), "status" to 1, "reply" to "", "replied_at" to 0,
            "created_at" to now(), "client_key" to key)
        s.work.feedback[id] = f
        s.work.feedbackOwner[id] = me.id
        f
    }
    post("/reports") {
        val type = body.int("target_type") ?: throw ApiError(1000, "missing target_type")
        for (k in body.strs("image_keys")) if (s.files.objects[k] == null) throw ApiError(6002, "图片已过期,请重新上传")
        val cid = body.long("cid") ?: 0
        if (cid > 0) s.conv(cid, me.id)
        val id = s.id()
        s.work.reports[id] = JsonObject(body + o("report_id" to id, "reporter_id" to me.id, "created_at" to now(), "target_type" to type))
        o("report_id" to id)
    }

    // push tokens: one row per device, bound to every account signed in there
    post("/devices/push-token") {
        val device = req.header("x-device-id") ?: "unknown"
        s.work.pushTokens[device] = o("platform" to body.str("platform"), "channel" to body.need("channel"), "token" to body.need("token"),
            "user_ids" to (body.longs("device_accounts").ifEmpty { listOf(me.id) }), "updated_at" to now())
        null
    }
    // a saved account signed out of this device: its push stops, the others' stay
    delete("/devices/push-token") {
        val device = req.header("x-device-id") ?: "unknown"
        val row = s.work.pushTokens[device] ?: return@delete null
        val left = row.longs("user_ids") - me.id
        if (left.isEmpty()) s.work.pushTokens.remove(device) else s.work.pushTokens[device] = JsonObject(row + o("user_ids" to left))
        null
    }
}
