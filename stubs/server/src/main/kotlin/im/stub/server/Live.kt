// Server stand-in: voice/video calls, meetings and live location shares, with their state and NOTIFY pushes (no media; RTC credentials are stand-ins).
package im.stub.server

import kotlinx.serialization.json.JsonObject

class CallPart(val userId: Long, val inviterId: Long) {
    var state = "ringing" // joined, left, rejected, busy, missed
    val invitedAt = now()
    var joinedAt = 0L
    var leftAt = 0L
    var deviceId = ""
    fun wire() = o("user_id" to userId, "state" to state, "inviter_id" to inviterId, "invited_at" to invitedAt, "joined_at" to joinedAt, "left_at" to leftAt)
}

class LiveCall(val id: Long, val cid: Long, val callerId: Long, val calleeId: Long, var media: String, val convType: Int) {
    var state = "ringing" // connected, ended
    var result = ""
    val createdAt = now()
    var answeredAt = 0L
    var endedAt = 0L
    var mediaSeq = 0
    val parts = LinkedHashMap<Long, CallPart>()
    fun wire() = o(
        "call_id" to id, "cid" to cid, "caller_id" to callerId, "callee_id" to calleeId, "media" to media, "state" to state, "result" to result,
        "created_at" to createdAt, "answered_at" to answeredAt, "ended_at" to endedAt,
        "duration_ms" to if (answeredAt > 0) (if (endedAt > 0) endedAt else now()) - answeredAt else 0, "conv_type" to convType,
        "participants" to parts.values.map { it.wire() }, "media_seq" to mediaSeq,
    )
}

class MMember(val userId: Long, var role: Int) { // role 1 member, 2 host
    var state = "invited" // joined, left, requesting, removed
    var invitedBy = 0L
    var joinedAt = 0L
    var leftAt = 0L
    var requestedAt = 0L
    var deviceType = ""
    var deviceId = ""
    var muted = false
}

class Meeting(val id: Long, val no: String, var title: String, var hostId: Long) {
    var status = 1 // 2 ended
    val startedAt = now()
    var endedAt = 0L
    var endBy = now() + 2 * 3600_000L
    var sharingUserId = 0L
    var muteOnJoin = false
    var allowUnmuteSelf = true
    var locked = false
    var eventId = 0L
    val members = LinkedHashMap<Long, MMember>()
}

class Share(val id: Long, val cid: Long, val startedBy: Long) {
    var status = 1 // 2 ended
    val startedAt = now()
    var endedAt = 0L
    val members = LinkedHashMap<Long, Long>() // user -> joined at
    val positions = LinkedHashMap<Long, JsonObject>()
}

class Live(private val s: Store) {
    val calls = LinkedHashMap<Long, LiveCall>()
    val meetings = LinkedHashMap<Long, Meeting>()
    val meetingByClient = HashMap<String, Long>()
    val shares = LinkedHashMap<Long, Share>()
    private val sdkAppId = 1400000000L

    /**
     * Unlike a TRTC UserSig, which is signed with the application's secret key and checked by the
     * TRTC service, user_sig here is just a token from the store and sdk_app_id is a fixed number,
     * so a real TRTC client would not accept these credentials for a room.
     */
    fun rtc(room: String, uid: Long) = o("provider" to "trtc", "sdk_app_id" to sdkAppId, "room_id" to room, "user_id" to uid.toString(),
        "user_sig" to s.token("sig"), "private_map_key" to "", "expire_at" to now() + 24 * 3600_000L)

    fun activeCallOf(uid: Long) = calls.values.firstOrNull { c -> c.state != "ended" && c.parts[uid]?.state.let { it == "joined" || it == "ringing" } }

    fun callChanged(c: LiveCall, deviceId: String = "") = s.server.notify(c.parts.keys, "call.updated", o("call" to c.wire(), "device_id" to deviceId))

    fun endCall(c: LiveCall, result: String, by: Long) {
        if (c.state == "ended") return
        c.state = "ended"; c.result = result; c.endedAt = now()
        c.parts.values.forEach { if (it.state == "ringing") it.state = "missed"; if (it.state == "joined") { it.state = "left"; it.leftAt = now() } }
        val conv = s.convs[c.cid]
        if (conv != null) {
            val duration = if (c.answeredAt > 0) c.endedAt - c.answeredAt else 0L
            if (c.convType == 1) s.post(conv, c.callerId, "call", o("call_id" to c.id, "media" to c.media, "result" to result, "duration_ms" to duration))
            else s.postSystem(conv, "call.ended", o("operator_id" to by, "media" to c.media, "duration_ms" to duration))
        }
        callChanged(c)
    }

    /** A group call ends once nobody is in it; a 1:1 call when either side leaves. */
    fun afterLeave(c: LiveCall, by: Long) {
        if (c.convType == 1) {
            val answered = c.answeredAt > 0
            val who = c.parts[by]
            endCall(c, when { answered -> "completed"; who?.state == "busy" -> "busy"; by == c.callerId -> "cancelled"; else -> "rejected" }, by)
        } else if (c.parts.values.none { it.state == "joined" || (it.state == "ringing" && c.parts.values.any { p -> p.state == "joined" }) }) {
            endCall(c, if (c.answeredAt > 0) "completed" else "cancelled", by)
        } else callChanged(c)
    }

    fun meetingWire(m: Meeting, viewer: Long) = o(
        "meeting_id" to m.id, "meeting_no" to m.no, "title" to m.title, "host_id" to m.hostId, "status" to m.status,
        "self_state" to (m.members[viewer]?.state ?: ""), "sharing_user_id" to m.sharingUserId, "started_at" to m.startedAt,
        "ended_at" to m.endedAt, "end_by" to m.endBy, "event_id" to m.eventId, "created_by" to m.members.keys.firstOrNull(),
        "settings" to o("mute_on_join" to m.muteOnJoin, "allow_unmute_self" to m.allowUnmuteSelf, "locked" to m.locked),
        "members" to m.members.values.map { mm ->
            val u = s.users[mm.userId]
            o("user_id" to mm.userId, "role" to mm.role, "state" to mm.state, "invited_by" to mm.invitedBy, "joined_at" to mm.joinedAt,
                "left_at" to mm.leftAt, "requested_at" to mm.requestedAt, "device_type" to mm.deviceType, "device_id" to mm.deviceId,
                "name" to (u?.name ?: ""), "avatar" to (u?.avatar ?: ""), "tenant_id" to (u?.tenantId ?: 0),
                "tenant_name" to (u?.let { s.tenants[it.tenantId]?.name } ?: ""), "rtc_user_id" to mm.userId.toString(), "muted" to mm.muted)
        },
    )

    fun meetingChanged(m: Meeting) = s.server.notify(m.members.keys, "meeting.updated", o("meeting_id" to m.id))
    fun command(m: Meeting, to: Collection<Long>, command: String, by: Long, user: Long = 0) =
        s.server.notify(to, "meeting.command", o("meeting_id" to m.id, "command" to command, "by" to by, "user_id" to user))

    fun meeting(id: Long, uid: Long): Meeting {
        val m = meetings[id] ?: throw ApiError(13003, "会议不存在")
        if (uid !in m.members) throw ApiError(13003, "会议不存在")
        return m
    }

    fun open(id: Long, uid: Long): Meeting = meeting(id, uid).also { if (it.status == 2) throw ApiError(13001, "会议已结束") }

    fun host(m: Meeting, uid: Long) { if (m.hostId != uid) throw ApiError(13006, "只有主持人可以操作") }

    /** Enters [m] on [deviceId]: 13010 when in another meeting (unless replace), 13014 when locked. */
    fun enter(m: Meeting, uid: Long, deviceType: String, deviceId: String, replace: Boolean): JsonObject {
        if (m.status == 2) throw ApiError(13001, "会议已结束")
        val other = meetings.values.firstOrNull { it.id != m.id && it.status == 1 && it.members[uid]?.state == "joined" }
        if (other != null) {
            if (!replace) throw ApiError(13010, "你正在其他会议中", o("meeting_id" to other.id))
            leave(other, uid)
        }
        val mm = m.members.getOrPut(uid) { MMember(uid, 1).apply { state = "" } } // not invited: a locked meeting asks the host
        if (mm.state == "removed") throw ApiError(13005, "你已被主持人移出会议")
        if (mm.state == "joined" && mm.deviceId != deviceId && mm.deviceId.isNotEmpty()) command(m, listOf(uid), "replaced", uid, uid)
        if (m.locked && mm.state != "invited" && mm.state != "joined" && mm.state != "left" && uid != m.hostId) {
            mm.state = "requesting"; mm.requestedAt = now()
            meetingChanged(m)
            command(m, listOf(m.hostId), "join_request", uid, uid)
            throw ApiError(13014, "需要主持人同意", o("requested_at" to mm.requestedAt))
        }
        mm.state = "joined"; mm.joinedAt = now(); mm.deviceType = deviceType; mm.deviceId = deviceId; mm.muted = m.muteOnJoin
        meetingChanged(m)
        return o("meeting" to meetingWire(m, uid), "rtc" to rtc("m${m.id}", uid))
    }

    fun leave(m: Meeting, uid: Long) {
        val mm = m.members[uid] ?: return
        if (mm.state == "joined") { mm.state = "left"; mm.leftAt = now() }
        if (m.sharingUserId == uid) m.sharingUserId = 0
        if (m.hostId == uid) m.members.values.firstOrNull { it.state == "joined" }?.let { it.role = 2; m.members.getValue(uid).role = 1; m.hostId = it.userId }
        if (m.members.values.none { it.state == "joined" }) end(m, uid) else meetingChanged(m)
    }

    fun end(m: Meeting, by: Long) {
        if (m.status == 2) return
        m.status = 2; m.endedAt = now(); m.sharingUserId = 0
        m.members.values.forEach { if (it.state == "joined") { it.state = "left"; it.leftAt = now() } }
        command(m, m.members.keys, "ended", by)
        meetingChanged(m)
    }

    fun create(uid: Long, title: String, invites: List<Long>, muteOnJoin: Boolean, allowUnmute: Boolean): Meeting {
        val m = Meeting(s.id(), s.digits(9), title.ifBlank { s.user(uid).name + "的会议" }, uid)
        m.muteOnJoin = muteOnJoin; m.allowUnmuteSelf = allowUnmute
        m.members[uid] = MMember(uid, 2)
        meetings[m.id] = m
        return m
    }

    fun invite(m: Meeting, by: Long, ids: List<Long>) = ids.distinct().map { uid ->
        val code = when {
            s.users[uid] == null -> 13011
            m.members[uid]?.state == "joined" -> 13012
            else -> { m.members.getOrPut(uid) { MMember(uid, 1) }.apply { state = "invited"; invitedBy = by }; 0 }
        }
        o("user_id" to uid, "code" to code)
    }.also { meetingChanged(m) }

    fun shareWire(sh: Share, withPositions: Boolean = false) = o(
        "share_id" to sh.id, "cid" to sh.cid, "status" to sh.status, "started_by" to sh.startedBy, "started_at" to sh.startedAt, "ended_at" to sh.endedAt,
        "members" to sh.members.map { (uid, at) -> o("user_id" to uid, "tenant_id" to (s.users[uid]?.tenantId ?: 0), "joined_at" to at) },
        "positions" to if (withPositions) sh.positions.values.toList() else null,
    )

    fun shareChanged(sh: Share) {
        val c = s.convs[sh.cid] ?: return
        s.server.notify(c.members, "location_share.changed", o("cid" to sh.cid, "share" to shareWire(sh)))
    }

    fun position(sh: Share, uid: Long, body: JsonObject) {
        val lat = body.dbl("latitude") ?: throw ApiError(1000, "missing latitude")
        val lng = body.dbl("longitude") ?: throw ApiError(1000, "missing longitude")
        val p = o("user_id" to uid, "latitude" to lat, "longitude" to lng, "accuracy" to (body.dbl("accuracy") ?: 0.0),
            "heading" to (body.dbl("heading") ?: -1.0), "at" to now())
        sh.positions[uid] = p
        s.server.notify(sh.members.keys.filter { it != uid }, "location_share.position", JsonObject(p + o("share_id" to sh.id, "cid" to sh.cid)))
    }

    fun leaveShare(sh: Share, uid: Long) {
        if (sh.members.remove(uid) == null) return
        sh.positions.remove(uid)
        if (sh.members.isEmpty()) {
            sh.status = 2; sh.endedAt = now()
            s.convs[sh.cid]?.let { s.postSystem(it, "location_share.ended", o("operator_id" to uid)) }
        }
        shareChanged(sh)
    }
}

fun Routes.liveRoutes() {
    // calls
    post("/calls") {
        val c = s.conv(body.long("cid") ?: 0, me.id)
        if (s.live.activeCallOf(me.id) != null) throw ApiError(8002, "你正在通话中")
        val media = body.str("media") ?: "audio"
        if (c.type == 2) {
            s.live.calls.values.firstOrNull { it.cid == c.cid && it.state != "ended" }?.let { throw ApiError(8006, "群里已有通话", o("call_id" to it.id)) }
        }
        val callee = if (c.type == 1) c.members.firstOrNull { it != me.id } ?: throw ApiError(1000, "no peer") else 0L
        val call = LiveCall(s.id(), c.cid, me.id, callee, media, c.type)
        call.parts[me.id] = CallPart(me.id, me.id).apply { state = "joined"; joinedAt = now(); deviceId = req.header("x-device-id") ?: "" }
        val invited = if (c.type == 1) listOf(callee) else body.longs("user_ids").filter { it in c.members && it != me.id }
        for (uid in invited) call.parts[uid] = CallPart(uid, me.id).apply { if (s.live.activeCallOf(uid) != null) state = "busy" }
        s.live.calls[call.id] = call
        if (c.type == 2) s.postSystem(c, "call.started", o("operator_id" to me.id, "media" to media))
        if (c.type == 1 && call.parts.getValue(callee).state == "busy") s.live.endCall(call, "busy", callee) else s.live.callChanged(call)
        o("call" to call.wire(), "rtc" to s.live.rtc("c${call.id}", me.id))
    }
    get("/calls/active") {
        val cid = ql("cid")
        o("items" to s.live.calls.values.filter { it.state != "ended" && (cid?.let { c -> it.cid == c && s.convs[c]?.members?.contains(me.id) == true } ?: (me.id in it.parts)) }
            .map { it.wire() })
    }
    post("/calls/{id}/accept") {
        val call = s.live.calls[p("id")]?.takeIf { me.id in it.parts } ?: throw ApiError(8001, "通话不存在")
        if (call.state == "ended") throw ApiError(8000, "通话已结束")
        val part = call.parts.getValue(me.id)
        part.state = "joined"; part.joinedAt = now(); part.deviceId = req.header("x-device-id") ?: ""
        if (call.state == "ringing") { call.state = "connected"; call.answeredAt = now() }
        s.live.callChanged(call, part.deviceId)
        o("call" to call.wire(), "rtc" to s.live.rtc("c${call.id}", me.id))
    }
    post("/calls/{id}/join") {
        val call = s.live.calls[p("id")] ?: throw ApiError(8001, "通话不存在")
        if (call.state == "ended") throw ApiError(8000, "通话已结束")
        if (s.convs[call.cid]?.members?.contains(me.id) != true) throw ApiError(8001, "通话不存在")
        val part = call.parts.getOrPut(me.id) { CallPart(me.id, me.id) }
        part.state = "joined"; part.joinedAt = now(); part.deviceId = req.header("x-device-id") ?: ""
        if (call.state == "ringing") { call.state = "connected"; call.answeredAt = now() }
        s.live.callChanged(call, part.deviceId)
        o("call" to call.wire(), "rtc" to s.live.rtc("c${call.id}", me.id))
    }
    post("/calls/{id}/hangup") {
        val call = s.live.calls[p("id")]?.takeIf { me.id in it.parts } ?: throw ApiError(8001, "通话不存在")
        if (call.state != "ended") {
            val part = call.parts.getValue(me.id)
            part.state = when { body.str("reason") == "busy" -> "busy"; part.state == "ringing" -> "rejected"; else -> "left" }
            part.leftAt = now()
            s.live.afterLeave(call, me.id)
        }
        o("call" to call.wire())
    }
    post("/calls/{id}/media") {
        val call = s.live.calls[p("id")]?.takeIf { me.id in it.parts } ?: throw ApiError(8001, "通话不存在")
        if (call.state == "ended") throw ApiError(8000, "通话已结束")
        call.media = body.str("media") ?: call.media
        call.mediaSeq++
        s.live.callChanged(call, req.header("x-device-id") ?: "")
        o("call" to call.wire())
    }
    post("/calls/{id}/heartbeat") {
        val call = s.live.calls[p("id")]?.takeIf { me.id in it.parts } ?: throw ApiError(8001, "通话不存在")
        if (call.state == "ended") throw ApiError(8000, "通话已结束")
        o("call" to call.wire())
    }
    post("/calls/{id}/invite") {
        val call = s.live.calls[p("id")]?.takeIf { me.id in it.parts } ?: throw ApiError(8001, "通话不存在")
        if (call.state == "ended") throw ApiError(8000, "通话已结束")
        val conv = s.convs.getValue(call.cid)
        for (uid in body.longs("user_ids").filter { it in conv.members }) {
            val part = call.parts[uid]
            if (part == null || part.state != "joined") call.parts[uid] = CallPart(uid, me.id).apply { if (s.live.activeCallOf(uid) != null) state = "busy" }
        }
        s.live.callChanged(call)
        o("call" to call.wire())
    }

    // meetings
    post("/meetings") {
        body.str("client_meeting_id")?.let { k -> s.live.meetingByClient["${me.id}:$k"]?.let { id ->
            val m = s.live.meetings.getValue(id); return@post o("meeting" to s.live.meetingWire(m, me.id), "rtc" to s.live.rtc("m${m.id}", me.id), "invite_results" to emptyList<Any>()) } }
        val st = body.obj("settings")
        val m = s.live.create(me.id, body.str("title") ?: "", emptyList(), st?.bool("mute_on_join") ?: false, st?.bool("allow_unmute_self") ?: true)
        body.str("client_meeting_id")?.let { s.live.meetingByClient["${me.id}:$it"] = m.id }
        val joined = s.live.enter(m, me.id, req.header("x-device-type") ?: "android", req.header("x-device-id") ?: "", body.bool("replace") ?: false)
        val results = s.live.invite(m, me.id, body.longs("invite_user_ids").filter { it != me.id })
        JsonObject(joined + ("invite_results" to j(results)))
    }
    post("/meetings/join") {
        val m = body.long("meeting_id")?.let { s.live.meetings[it] } ?: body.str("meeting_no")?.let { no -> s.live.meetings.values.firstOrNull { it.no == no.replace(" ", "") } }
            ?: throw ApiError(13003, "会议不存在")
        s.live.enter(m, me.id, req.header("x-device-type") ?: "android", req.header("x-device-id") ?: "", body.bool("replace") ?: false)
    }
    get("/meetings") {
        val mine = s.live.meetings.values.filter { me.id in it.members }
        if (q("scope") == "history") {
            val all = mine.filter { it.status == 2 || it.members[me.id]?.state == "left" }.sortedByDescending { it.startedAt }
            val from = q("cursor")?.toIntOrNull() ?: 0
            val page = all.drop(from).take(20)
            o("items" to page.map { s.live.meetingWire(it, me.id) }, "next_cursor" to if (from + 20 < all.size) (from + 20).toString() else "")
        } else {
            val removed = q("include_removed") == "1"
            o("items" to mine.filter { it.status == 1 && (removed || it.members[me.id]?.state != "removed") }.map { s.live.meetingWire(it, me.id) }, "next_cursor" to "")
        }
    }
    get("/meetings/{id}") { o("meeting" to s.live.meetingWire(s.live.meeting(p("id"), me.id), me.id)) }
    post("/meetings/{id}/heartbeat") {
        val m = s.live.open(p("id"), me.id)
        if (m.members[me.id]?.state != "joined") throw ApiError(13000, "你已离开会议")
        o("meeting" to s.live.meetingWire(m, me.id))
    }
    post("/meetings/{id}/leave") { val m = s.live.meeting(p("id"), me.id); s.live.leave(m, me.id); o("meeting" to s.live.meetingWire(m, me.id)) }
    post("/meetings/{id}/end") {
        val m = s.live.meeting(p("id"), me.id)
        s.live.host(m, me.id)
        s.live.end(m, me.id)
        o("meeting" to s.live.meetingWire(m, me.id))
    }
    post("/meetings/{id}/invite") {
        val m = s.live.open(p("id"), me.id)
        o("items" to s.live.invite(m, me.id, body.longs("user_ids")), "meeting" to s.live.meetingWire(m, me.id))
    }
    post("/meetings/{id}/members/{uid}") {
        val m = s.live.open(p("id"), me.id)
        s.live.host(m, me.id)
        val target = m.members[p("uid")] ?: throw ApiError(13004, "成员不存在")
        when (val action = body.need("action")) {
            "mute" -> { target.muted = true; s.live.command(m, listOf(target.userId), "mute", me.id, target.userId) }
            "unmute" -> target.muted = false
            "remove" -> { target.state = "removed"; target.leftAt = now(); if (m.sharingUserId == target.userId) m.sharingUserId = 0
                s.live.command(m, listOf(target.userId), "removed", me.id, target.userId) }
            "make_host" -> { if (target.state != "joined") throw ApiError(13004, "成员不在会中"); m.members.getValue(me.id).role = 1; target.role = 2; m.hostId = target.userId }
            "admit" -> { if (target.state != "requesting") throw ApiError(13013, "会议状态已变化")
                target.state = "invited"; target.invitedBy = me.id; s.live.command(m, listOf(target.userId), "admitted", me.id, target.userId) }
            "deny" -> { if (target.state != "requesting") throw ApiError(13013, "会议状态已变化")
                target.state = "removed"; s.live.command(m, listOf(target.userId), "join_denied", me.id, target.userId) }
            "stop_share" -> { if (m.sharingUserId == target.userId) { m.sharingUserId = 0; s.live.command(m, listOf(target.userId), "stop_share", me.id, target.userId) } }
            else -> throw ApiError(1000, "unknown action $action")
        }
        s.live.meetingChanged(m)
        o("meeting" to s.live.meetingWire(m, me.id))
    }
    post("/meetings/{id}/mute-all") {
        val m = s.live.open(p("id"), me.id)
        s.live.host(m, me.id)
        m.allowUnmuteSelf = body.bool("allow_unmute_self") ?: true
        m.members.values.filter { it.userId != me.id }.forEach { it.muted = true }
        s.live.command(m, m.members.keys.filter { it != me.id }, "mute", me.id)
        s.live.meetingChanged(m)
        o("meeting" to s.live.meetingWire(m, me.id))
    }
    post("/meetings/{id}/unmute-all") {
        val m = s.live.open(p("id"), me.id)
        s.live.host(m, me.id)
        m.members.values.forEach { it.muted = false }
        s.live.command(m, m.members.keys.filter { it != me.id }, "unmute_all", me.id)
        s.live.meetingChanged(m)
        o("meeting" to s.live.meetingWire(m, me.id))
    }
    val settings: Call.() -> Any? = {
        val m = s.live.open(p("id"), me.id)
        s.live.host(m, me.id)
        body.str("title")?.let { m.title = it }
        body.bool("mute_on_join")?.let { m.muteOnJoin = it }
        body.bool("allow_unmute_self")?.let { m.allowUnmuteSelf = it }
        body.bool("locked")?.let { m.locked = it }
        s.live.meetingChanged(m)
        o("meeting" to s.live.meetingWire(m, me.id))
    }
    put("/meetings/{id}/settings", h = settings)
    post("/meetings/{id}/settings", h = settings)
    post("/meetings/{id}/share") {
        val m = s.live.open(p("id"), me.id)
        if (body.bool("on") == true) {
            if (m.sharingUserId != 0L && m.sharingUserId != me.id) throw ApiError(13008, "其他人正在共享", o("sharing_user_id" to m.sharingUserId))
            m.sharingUserId = me.id
        } else if (m.sharingUserId == me.id) m.sharingUserId = 0
        s.live.meetingChanged(m)
        o("meeting" to s.live.meetingWire(m, me.id))
    }
    post("/meetings/{id}/share-to-chat") {
        val m = s.live.open(p("id"), me.id)
        o("items" to body.longs("cids").map { cid ->
            runCatching {
                val c = s.conv(cid, me.id)
                val card = o("title" to "邀请你参加会议: ${m.title}", "fields" to listOf(o("label" to "会议号", "value" to m.no)),
                    "native" to o("page" to "meeting", "id" to m.id), "summary" to "[会议] ${m.title}")
                val msg = s.post(c, me.id, "card", card, clientMsgId = "${body.str("client_share_id")}:$cid")
                o("cid" to cid, "code" to 0, "msg_seq" to msg.seq)
            }.getOrElse { o("cid" to cid, "code" to ((it as? ApiError)?.code ?: 1), "msg_seq" to 0) }
        })
    }
    post("/meetings/{id}/join-request/cancel") {
        val m = s.live.meeting(p("id"), me.id)
        m.members[me.id]?.takeIf { it.state == "requesting" }?.let { m.members.remove(me.id); s.live.meetingChanged(m) }
        o("meeting" to s.live.meetingWire(m, me.id))
    }

    // location shares
    post("/conversations/{cid}/location-share") {
        val c = s.conv(p("cid"), me.id)
        val sh = s.live.shares.values.firstOrNull { it.cid == c.cid && it.status == 1 } ?: Share(s.id(), c.cid, me.id).also {
            s.live.shares[it.id] = it
            s.postSystem(c, "location_share.started", o("operator_id" to me.id))
        }
        sh.members.putIfAbsent(me.id, now())
        s.live.position(sh, me.id, body)
        s.live.shareChanged(sh)
        s.live.shareWire(sh, true)
    }
    get("/conversations/{cid}/location-share") {
        val c = s.conv(p("cid"), me.id)
        o("share" to s.live.shares.values.firstOrNull { it.cid == c.cid && it.status == 1 }?.let { s.live.shareWire(it) })
    }
    get("/location-shares/{id}") {
        val sh = s.live.shares[p("id")]?.takeIf { s.convs[it.cid]?.members?.contains(me.id) == true } ?: throw ApiError(16000, "位置共享已结束")
        s.live.shareWire(sh, true)
    }
    post("/location-shares/{id}/position") {
        val sh = s.live.shares[p("id")]?.takeIf { it.status == 1 } ?: throw ApiError(16000, "位置共享已结束")
        if (me.id !in sh.members) throw ApiError(16003, "你已不在位置共享中")
        s.live.position(sh, me.id, body)
        o("positions" to sh.positions.values.toList())
    }
    post("/location-shares/{id}/leave") {
        s.live.shares[p("id")]?.let { s.live.leaveShare(it, me.id) }
        null
    }
}
