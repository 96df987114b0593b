// Server stand-in: conversations, messages (pages, ranges, revoke, reactions, chat records, search), groups, friends, blocks, favorites, stickers.
package im.stub.server

import java.time.Instant
import java.time.ZoneId
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class GMember(val userId: Long, var role: Int, val joinedAt: Long = now()) { // role 1 member, 2 admin, 3 owner
    var nickname = ""
    var mutedUntil = 0L
    fun wire() = o("user_id" to userId, "role" to role, "nickname" to nickname, "joined_at" to joinedAt, "muted_until" to mutedUntil)
}

class Group(val id: Long, val cid: Long, var name: String, var ownerId: Long, val tenantKind: Int) {
    var notice = ""
    var muteAll = 0
    var status = 1 // 2 dissolved
    var type = 1 // 2 face-to-face
    val createdAt = now()
    var updatedAt = now()
    val members = LinkedHashMap<Long, GMember>()
    fun wire() = o(
        "group_id" to id, "cid" to cid, "name" to name, "owner_id" to ownerId, "notice" to notice, "type" to type,
        "member_count" to members.size, "mute_all" to muteAll, "status" to status, "created_at" to createdAt, "updated_at" to updatedAt,
        "avatar_member_ids" to members.keys.take(9), "tenant_kind" to tenantKind,
    )
}

class FriendReq(val id: Long, val from: Long, val to: Long, var message: String) {
    var status = 0 // 0 pending, 1 accepted, 2 rejected
    val createdAt = now()
    var updatedAt = now()
    fun wire() = o("request_id" to id, "from_user_id" to from, "to_user_id" to to, "message" to message, "status" to status,
        "created_at" to createdAt, "updated_at" to updatedAt)
}

class Favorite(val id: Long, val userId: Long, val type: String, val content: JsonElement, val source: JsonObject) {
    val createdAt = now()
    var version = 0L
    var removed = false
    fun wire() = o("favorite_id" to id, "type" to type, "content" to content, "source" to source, "created_at" to createdAt)
}

class Social(private val s: Store) {
    val friends = HashMap<Long, LinkedHashMap<Long, Pair<String, Long>>>() // user -> friend -> remark, since
    val requests = LinkedHashMap<Long, FriendReq>()
    val blocks = HashMap<Long, LinkedHashMap<Long, Long>>() // user -> blocked -> at
    val groups = LinkedHashMap<Long, Group>()
    val groupRequests = HashMap<String, Long>()
    val groupQr = HashMap<String, Pair<Long, Long>>() // code -> group, sharer
    val rooms = LinkedHashMap<String, JsonObject>()
    val roomMembers = HashMap<String, LinkedHashSet<Long>>()
    val favorites = LinkedHashMap<Long, Favorite>()
    val favVersion = HashMap<Long, Long>()
    val stickers = HashMap<Long, MutableList<JsonObject>>()
    val stickerVersion = HashMap<Long, Long>()
    private val key = SecretKeySpec(s.token("sig").toByteArray(), "HmacSHA256")

    fun sig(m: Msg): String = Mac.getInstance("HmacSHA256").run {
        init(key)
        doFinal("${m.cid}|${m.seq}|${m.senderId}|${m.ts}|${m.type}|${m.content}".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun isFriend(a: Long, b: Long) = friends[a]?.containsKey(b) == true

    fun friend(a: Long, b: Long) {
        val t = now()
        friends.getOrPut(a) { LinkedHashMap() }.putIfAbsent(b, "" to t)
        friends.getOrPut(b) { LinkedHashMap() }.putIfAbsent(a, "" to t)
    }

    fun blocked(by: Long, who: Long) = blocks[by]?.containsKey(who) == true

    fun unread(uid: Long): Long = unreadMsgs(uid).size.toLong()

    fun unreadMsgs(uid: Long): List<Msg> = s.convs.values.flatMap { c ->
        val st = c.state[uid] ?: return@flatMap emptyList()
        if (st.isMember == 0 || st.deleted == 1 || st.muted == 1) emptyList()
        else c.msgs.filter { it.seq > maxOf(st.readSeq, st.minVisibleSeq) && it.senderId != uid && it.type != "revoke" }
    }

    fun group(id: Long): Group = groups[id] ?: groups.values.firstOrNull { it.cid == id } ?: throw ApiError(4000, "群不存在")

    fun member(g: Group, uid: Long): GMember {
        if (g.status == 2) throw ApiError(4002, "群已解散")
        return g.members[uid] ?: throw ApiError(4001, "不在群中")
    }

    fun manager(g: Group, uid: Long): GMember = member(g, uid).also { if (it.role < 2) throw ApiError(4008, "需要群主或管理员") }

    /** Group rules for sending: mute-all (owner/admins excepted), muted members, blocks in single chats. */
    fun checkSend(c: Conv, uid: Long) {
        if (c.type == 1) {
            val peer = c.members.firstOrNull { it != uid }?.let { s.users[it] } ?: return
            if (peer.status == 2 || peer.left) throw ApiError(4010, "对方账号已停用")
            if (blocked(peer.id, uid)) throw ApiError(4013, "消息已发出,但被对方拒收了")
            return
        }
        val g = group(c.groupId)
        val m = member(g, uid)
        if (g.muteAll == 1 && m.role < 2) throw ApiError(4002, "全员禁言中")
        if (m.mutedUntil > now()) throw ApiError(4002, "你已被禁言")
    }

    fun createGroup(owner: Long, name: String, memberIds: List<Long>, type: Int = 1): Group {
        val c = Conv(s.id(), 2)
        val tenantKind = s.tenants[s.user(owner).tenantId]?.kind ?: 1
        val g = Group(s.id(), c.cid, name.ifBlank { (listOf(owner) + memberIds).take(3).joinToString("、") { s.user(it).name } }, owner, tenantKind)
        g.type = type
        c.groupId = g.id
        s.convs[c.cid] = c
        groups[g.id] = g
        addMembers(g, owner, listOf(owner) + memberIds, silent = true)
        return g
    }

    fun addMembers(g: Group, operator: Long, ids: List<Long>, silent: Boolean = false, via: String = ""): List<Long> {
        val c = s.convs.getValue(g.cid)
        val added = ids.distinct().filter { it !in g.members && s.users[it] != null }
        for (uid in added) {
            g.members[uid] = GMember(uid, if (uid == g.ownerId) 3 else 1)
            c.members += uid
            val st = s.state(c, uid)
            st.isMember = 1; st.deleted = 0
            st.minVisibleSeq = c.lastSeq
        }
        g.updatedAt = now()
        if (added.isEmpty()) return added
        s.touch(c, g.members.keys)
        if (!silent) {
            val params = o("operator_id" to operator, "user_ids" to added, "via" to via)
            s.postSystem(c, if (via.isEmpty()) "group.member_added" else "group.member_joined", params, operator)
            s.server.notify(g.members.keys, "group.member_added", o("group_id" to g.id, "cid" to g.cid, "user_ids" to added, "operator_id" to operator))
        }
        return added
    }

    fun removeMembers(g: Group, operator: Long, ids: List<Long>, code: String) {
        val c = s.convs.getValue(g.cid)
        val gone = ids.filter { it in g.members }
        if (gone.isEmpty()) return
        s.postSystem(c, code, o("operator_id" to operator, "user_ids" to gone), operator)
        val told = g.members.keys.toList()
        for (uid in gone) { g.members.remove(uid); c.members.remove(uid); s.state(c, uid).run { isMember = 0; leftSeq = c.lastSeq } }
        g.updatedAt = now()
        s.touch(c, told)
        s.server.notify(told, "group.member_removed", o("group_id" to g.id, "cid" to g.cid, "user_ids" to gone, "operator_id" to operator))
    }

    /** After a change of the group's own fields: a system message and `group.updated` to every member. */
    fun groupChanged(g: Group, operator: Long, code: String?, params: JsonObject = o()) {
        g.updatedAt = now()
        val c = s.convs.getValue(g.cid)
        if (code != null) s.postSystem(c, code, JsonObject(o("operator_id" to operator) + params), operator)
        for (uid in g.members.keys) s.server.notify(listOf(uid), "group.updated", o(
            "group_id" to g.id, "cid" to g.cid, "name" to g.name, "notice" to g.notice, "owner_id" to g.ownerId, "mute_all" to g.muteAll,
            "updated_at" to g.updatedAt, "group" to g.wire(), "conversation" to s.convWire(c, uid),
        ))
    }

    fun memberUpdated(g: Group, m: GMember) = s.server.notify(g.members.keys, "group.member_updated", o(
        "group_id" to g.id, "cid" to g.cid, "user_id" to m.userId, "nickname" to m.nickname, "role" to m.role, "muted_until" to m.mutedUntil,
    ))

    fun lastVisible(c: Conv, uid: Long): Long = s.state(c, uid).let { if (it.isMember == 0) minOf(it.leftSeq, c.lastSeq) else c.lastSeq }

    fun visibleMsgs(c: Conv, uid: Long): List<Msg> {
        val floor = s.state(c, uid).minVisibleSeq
        val top = lastVisible(c, uid)
        return c.msgs.filter { it.seq > floor && it.seq <= top }
    }

    fun msgWire(m: Msg) = m.wire()

    fun reactionsWire(m: Msg, viewer: Long) = o("msg_seq" to m.seq, "reactions" to m.reactions.filter { it.value.isNotEmpty() }.map { (e, us) ->
        o("emoji" to e, "count" to us.size, "user_ids" to us.toList(), "mine" to (viewer in us))
    })

    /** Expands a chat_record source (merge of seqs, copy of one message, copy of a favorite) into the record. */
    fun chatRecord(uid: Long, content: JsonObject): JsonObject {
        content.obj("merge")?.let { mg ->
            val c = s.conv(mg.long("cid") ?: 0, uid)
            val seqs = mg.longs("seqs").toSet()
            val items = visibleMsgs(c, uid).filter { it.seq in seqs && it.status == 1 }
            if (items.isEmpty()) throw ApiError(4003, "消息不存在或已撤回")
            val title = if (c.type == 2) "群聊的聊天记录" else c.members.map { s.user(it).name }.distinct().joinToString("和") + "的聊天记录"
            return record(title, items.map { Triple(it.senderId, it.ts, it.type to it.content) }, mg)
        }
        val copy = content.obj("copy") ?: throw ApiError(1000, "no source")
        copy.long("favorite_id")?.let { fid ->
            val f = favorites[fid]?.takeIf { it.userId == uid && !it.removed } ?: throw ApiError(12001, "收藏不存在")
            if (f.type == "chat_record") return f.content as JsonObject
            return record("聊天记录", listOf(Triple(f.source.long("sender_id") ?: 0L, f.source.long("ts") ?: 0L, f.type to f.content)), copy)
        }
        val c = s.conv(copy.long("cid") ?: 0, uid)
        val m = visibleMsgs(c, uid).firstOrNull { it.seq == copy.long("msg_seq") && it.status == 1 } ?: throw ApiError(4003, "消息不存在或已撤回")
        if (m.type == "chat_record") return m.content as JsonObject
        return record("聊天记录", listOf(Triple(m.senderId, m.ts, m.type to m.content)), copy)
    }

    private fun record(title: String, items: List<Triple<Long, Long, Pair<String, JsonElement>>>, source: JsonObject) = o(
        "title" to title,
        "users" to items.map { it.first }.distinct().mapNotNull { s.users[it] }.map { o("user_id" to it.id, "name" to it.name, "avatar" to it.avatar) },
        "items" to items.map { (sender, ts, tc) -> o("sender_id" to sender, "ts" to ts, "type" to tc.first, "content" to tc.second) },
        "source" to source,
    )

    fun category(m: Msg, cat: String): Boolean {
        val isVideo = m.type == "file" && (m.content as? JsonObject)?.obj("video") != null
        return when (cat) {
            "", "all" -> true
            "media" -> m.type == "image" || isVideo
            "image" -> m.type == "image"
            "video" -> isVideo
            "file" -> m.type == "file" && !isVideo
            "link" -> m.type == "text" && Regex("https?://").containsMatchIn(m.text())
            else -> m.type == cat
        }
    }

    fun matches(m: Msg, q: String) = m.status == 1 && m.type !in setOf("system", "revoke", "card_update") &&
        (q.isEmpty() || m.text().contains(q, ignoreCase = true) || (m.content as? JsonObject)?.str("name")?.contains(q, true) == true)

    fun bumpFav(uid: Long): Long = (favVersion[uid] ?: 0L).plus(1).also { favVersion[uid] = it }
    fun bumpStickers(uid: Long): Long = (stickerVersion[uid] ?: 0L).plus(1).also { stickerVersion[uid] = it }
}

fun Routes.chatRoutes() {
    // conversations
    get("/conversations") {
        val since = ql("since") ?: 0
        o("items" to s.convs.values.filter { c -> c.state[me.id]?.let { it.version > since } == true }.map { s.convWire(it, me.id) }, "version" to me.convVersion)
    }
    get("/conversations/{cid}") { s.convWire(s.conv(p("cid"), me.id), me.id) }
    delete("/conversations/{cid}") {
        val c = s.conv(p("cid"), me.id)
        s.state(c, me.id).deleted = 1
        s.touch(c, listOf(me.id))
        s.convWire(c, me.id)
    }
    put("/conversations/{cid}/settings") {
        val c = s.conv(p("cid"), me.id)
        val st = s.state(c, me.id)
        body.int("is_top")?.let { st.top = it }
        body.int("is_muted")?.let { st.muted = it }
        body.int("marked_unread")?.let { st.markedUnread = it }
        s.touch(c, listOf(me.id), notify = true)
        s.convWire(c, me.id)
    }
    post("/conversations/{cid}/clear") {
        val c = s.conv(p("cid"), me.id)
        val st = s.state(c, me.id)
        st.minVisibleSeq = c.lastSeq; st.readSeq = maxOf(st.readSeq, c.lastSeq)
        s.touch(c, listOf(me.id), notify = true)
        s.convWire(c, me.id)
    }
    post("/conversations/single") {
        val peer = s.user(body.long("peer_id") ?: body.long("user_id") ?: 0)
        if (peer.id != me.id && peer.kind != 2 && peer.tenantId != me.tenantId && !s.social.isFriend(me.id, peer.id)) throw ApiError(3010, "对方不是你的好友")
        s.convWire(s.single(me.id, peer.id), me.id)
    }
    post("/conversations/file-helper") { s.convWire(s.single(me.id, me.id), me.id) }

    // messages
    get("/conversations/{cid}/messages") {
        val c = s.conv(p("cid"), me.id)
        val msgs = s.social.visibleMsgs(c, me.id)
        val from = ql("from_seq")
        if (from != null) {
            val to = ql("to_seq") ?: c.lastSeq
            return@get o("items" to msgs.filter { it.seq in from..to }.take(500).map { s.social.msgWire(it) })
        }
        val before = ql("before_seq")?.takeIf { it > 0 } ?: (c.lastSeq + 1)
        val limit = (ql("limit") ?: 50).toInt().coerceIn(1, 200)
        o("items" to msgs.filter { it.seq < before }.takeLast(limit).map { s.social.msgWire(it) }, "retained_from_seq" to 0)
    }
    post("/messages/revoke") {
        val c = s.conv(body.long("cid") ?: 0, me.id)
        val m = c.msgs.firstOrNull { it.seq == body.long("msg_seq") } ?: throw ApiError(4003, "消息不存在或已撤回")
        if (m.status == 2) throw ApiError(4003, "消息不存在或已撤回")
        val admin = c.type == 2 && (s.social.groups[c.groupId]?.members?.get(me.id)?.role ?: 0) >= 2
        if (m.senderId != me.id && !admin) throw ApiError(4005, "没有权限撤回这条消息")
        if (m.senderId == me.id && !admin && now() - m.ts > 2 * 60_000) throw ApiError(3008, "超过 2 分钟的消息不能撤回")
        if (admin && now() - m.ts > 24 * 3600_000) throw ApiError(3008, "超过 24 小时的消息不能撤回")
        m.status = 2
        s.social.msgWire(s.post(c, me.id, "revoke", o("target_seq" to m.seq, "operator_id" to me.id)))
    }
    get("/conversations/{cid}/reactions") {
        val c = s.conv(p("cid"), me.id)
        val seqs = q("seqs")?.split(',')?.mapNotNull { it.trim().toLongOrNull() }.orEmpty().toSet()
        o("items" to c.msgs.filter { it.seq in seqs }.map { s.social.reactionsWire(it, me.id) })
    }
    for (method in listOf("PUT", "DELETE")) {
        val h: Call.() -> Any? = {
            val c = s.conv(p("cid"), me.id)
            val m = s.social.visibleMsgs(c, me.id).firstOrNull { it.seq == p("seq") && it.status == 1 } ?: throw ApiError(4003, "消息不存在或已撤回")
            val emoji = java.net.URLDecoder.decode(ps("emoji"), "UTF-8")
            val on = req.method == "PUT"
            val set = m.reactions.getOrPut(emoji) { LinkedHashSet() }
            if (on) set += me.id else set -= me.id
            for (uid in c.members) server.notify(listOf(uid), "reaction.changed", JsonObject(o("cid" to c.cid, "msg_seq" to m.seq,
                "user_id" to me.id, "emoji" to emoji, "on" to on) + s.social.reactionsWire(m, uid)))
            s.social.reactionsWire(m, me.id)
        }
        if (method == "PUT") put("/conversations/{cid}/messages/{seq}/reactions/{emoji}", h = h)
        else delete("/conversations/{cid}/messages/{seq}/reactions/{emoji}", h = h)
    }

    // search
    get("/messages/search") {
        val text = q("q") ?: ""
        val cid = ql("cid")
        if (cid == null) {
            if (text.isEmpty()) return@get o("items" to emptyList<Any>())
            return@get o("items" to s.convs.values.filter { it.state[me.id] != null }.mapNotNull { c ->
                val hits = s.social.visibleMsgs(c, me.id).filter { s.social.matches(it, text) }
                if (hits.isEmpty()) null else o("cid" to c.cid, "count" to hits.size, "message" to s.social.msgWire(hits.last()))
            })
        }
        val c = s.conv(cid, me.id)
        val before = ql("before_seq") ?: Long.MAX_VALUE
        val limit = (ql("limit") ?: 30).toInt()
        val hits = s.social.visibleMsgs(c, me.id).filter {
            it.seq < before && s.social.matches(it, text) && s.social.category(it, q("category") ?: "") &&
                (ql("sender_id")?.let { sid -> it.senderId == sid } ?: true)
        }
        val page = hits.takeLast(limit).reversed()
        o("items" to page.map { o("cid" to c.cid, "count" to 1, "message" to s.social.msgWire(it)) },
            "next_before_seq" to if (hits.size > limit) page.last().seq else 0)
    }
    get("/messages/days") {
        val c = s.conv(ql("cid") ?: 0, me.id)
        val zone = ZoneId.systemDefault()
        val days = s.social.visibleMsgs(c, me.id).filter { it.type != "revoke" }
            .groupBy { Instant.ofEpochMilli(it.ts).atZone(zone).toLocalDate().toString() }
        o("items" to days.filterKeys { k -> q("month")?.let { k.startsWith(it) } ?: true }.map { (d, ms) -> o("day" to d, "first_seq" to ms.first().seq) },
            "earliest_day" to (days.keys.firstOrNull() ?: ""))
    }

    // favorites: sync by version, add from messages, delete
    get("/favorites") {
        val since = ql("version") ?: 0
        val mine = s.social.favorites.values.filter { it.userId == me.id && it.version > since }
        o("items" to mine.map { o("favorite_id" to it.id, "removed" to it.removed, "favorite" to if (it.removed) null else it.wire()) },
            "version" to (s.social.favVersion[me.id] ?: 0), "has_more" to false, "reset" to false)
    }
    post("/favorites") {
        val added = body.arr("items").map { e ->
            val it = e as JsonObject
            val cid = it.long("cid") ?: 0; val seq = it.long("msg_seq") ?: 0
            val res = runCatching {
                val c = s.conv(cid, me.id)
                val m = s.social.visibleMsgs(c, me.id).firstOrNull { m -> m.seq == seq && m.status == 1 } ?: throw ApiError(12001, "消息不存在")
                val sender = s.users[m.senderId]
                val f = Favorite(s.id(), me.id, m.type, m.content, o("cid" to cid, "msg_seq" to seq, "conv_type" to c.type,
                    "conv_name" to (it.str("conv_name") ?: ""), "sender_id" to m.senderId, "sender_name" to (it.str("sender_name") ?: sender?.name ?: ""), "ts" to m.ts))
                f.version = s.social.bumpFav(me.id)
                s.social.favorites[f.id] = f
                f
            }
            o("cid" to cid, "msg_seq" to seq, "code" to ((res.exceptionOrNull() as? ApiError)?.code ?: 0), "favorite" to res.getOrNull()?.wire())
        }
        o("items" to added, "version" to (s.social.favVersion[me.id] ?: 0))
    }
    delete("/favorites/{id}") {
        val f = s.social.favorites[p("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(12001, "收藏不存在")
        f.removed = true
        f.version = s.social.bumpFav(me.id)
        o("version" to f.version)
    }

    // stickers
    get("/stickers") { o("items" to s.social.stickers[me.id].orEmpty(), "version" to (s.social.stickerVersion[me.id] ?: 0)) }
    post("/stickers") {
        val list = s.social.stickers.getOrPut(me.id) { ArrayList() }
        val url = body.need("url")
        list.firstOrNull { it.str("url") == url }?.let { return@post o("sticker" to it, "added" to false, "version" to (s.social.stickerVersion[me.id] ?: 0)) }
        if (list.size >= 300) throw ApiError(15000, "表情已满 300 个")
        val st = o("sticker_id" to s.id(), "url" to url, "thumb_url" to (body.str("thumb_url") ?: url), "width" to (body.int("width") ?: 0),
            "height" to (body.int("height") ?: 0), "size" to (body.long("size") ?: 0), "created_at" to now())
        list.add(0, st)
        o("sticker" to st, "added" to true, "version" to s.social.bumpStickers(me.id))
    }
    post("/stickers/{id}/top") {
        val list = s.social.stickers[me.id] ?: throw ApiError(15003, "表情不存在")
        val st = list.firstOrNull { it.long("sticker_id") == p("id") } ?: throw ApiError(15003, "表情不存在")
        list.remove(st); list.add(0, st)
        o("version" to s.social.bumpStickers(me.id))
    }
    delete("/stickers/{id}") {
        s.social.stickers[me.id]?.removeIf { it.long("sticker_id") == p("id") }
        o("version" to s.social.bumpStickers(me.id))
    }

    // groups
    post("/groups") {
        body.str("request_id")?.let { r -> s.social.groupRequests[me.id.toString() + r]?.let { id ->
            val g = s.social.groups.getValue(id); return@post o("group" to g.wire(), "conversation" to s.convWire(s.convs.getValue(g.cid), me.id)) } }
        val ids = body.longs("member_ids").filter { it != me.id }
        if (ids.isEmpty()) throw ApiError(1000, "至少选择一位成员")
        val g = s.social.createGroup(me.id, body.str("name") ?: "", ids)
        body.str("request_id")?.let { s.social.groupRequests[me.id.toString() + it] = g.id }
        s.postSystem(s.convs.getValue(g.cid), "group.created", o("operator_id" to me.id, "user_ids" to ids))
        o("group" to g.wire(), "conversation" to s.convWire(s.convs.getValue(g.cid), me.id))
    }
    get("/groups/mine") { o("items" to s.social.groups.values.filter { me.id in it.members && it.status == 1 }.map { it.wire() }) }
    // the group's fields, and the same again as {group, conversation} (callers read either shape)
    get("/groups/{id}") {
        val g = s.social.group(p("id")).also { s.social.member(it, me.id) }
        JsonObject(g.wire() + o("group" to g.wire(), "conversation" to s.convWire(s.convs.getValue(g.cid), me.id)))
    }
    put("/groups/{id}") {
        val g = s.social.group(p("id"))
        s.social.member(g, me.id)
        body.str("name")?.let { g.name = it.trim().ifEmpty { throw ApiError(1000, "群名不能为空") }; s.social.groupChanged(g, me.id, "group.name_changed", o("name" to g.name)) }
        body.str("notice")?.let { s.social.manager(g, me.id); g.notice = it; s.social.groupChanged(g, me.id, "group.notice_changed") }
        g.wire()
    }
    delete("/groups/{id}") {
        val g = s.social.group(p("id"))
        if (s.social.member(g, me.id).role != 3) throw ApiError(4008, "只有群主可以解散")
        s.postSystem(s.convs.getValue(g.cid), "group.dissolved", o("operator_id" to me.id))
        g.status = 2
        val c = s.convs.getValue(g.cid)
        val all = g.members.keys.toList()
        all.forEach { s.state(c, it).run { isMember = 0; leftSeq = c.lastSeq } }
        s.touch(c, all)
        server.notify(all, "group.dissolved", o("group_id" to g.id, "cid" to g.cid, "user_ids" to all, "operator_id" to me.id))
        null
    }
    get("/groups/{id}/members") { val g = s.social.group(p("id")); s.social.member(g, me.id); o("items" to g.members.values.map { it.wire() }) }
    post("/groups/{id}/members") {
        val g = s.social.group(p("id"))
        s.social.member(g, me.id)
        s.social.addMembers(g, me.id, body.longs("user_ids"))
        g.wire()
    }
    post("/groups/{id}/leave") {
        val g = s.social.group(p("id"))
        if (s.social.member(g, me.id).role == 3) throw ApiError(4004, "群主需先转让群")
        s.social.removeMembers(g, me.id, listOf(me.id), "group.member_left")
        null
    }
    put("/groups/{id}/members/me") {
        val g = s.social.group(p("id"))
        val m = s.social.member(g, me.id)
        body.str("nickname")?.let { m.nickname = it.trim() }
        s.social.memberUpdated(g, m)
        m.wire()
    }
    put("/groups/{id}/members/{uid}/role") {
        val g = s.social.group(p("id"))
        if (s.social.member(g, me.id).role != 3) throw ApiError(4008, "只有群主可以设置管理员")
        val m = s.social.member(g, p("uid"))
        m.role = if ((body.int("role") ?: 1) >= 2) 2 else 1
        s.postSystem(s.convs.getValue(g.cid), if (m.role == 2) "group.admin_set" else "group.admin_unset", o("operator_id" to me.id, "user_ids" to listOf(m.userId)))
        s.social.memberUpdated(g, m)
        m.wire()
    }
    put("/groups/{id}/members/{uid}/mute") {
        val g = s.social.group(p("id"))
        val op = s.social.manager(g, me.id)
        val m = s.social.member(g, p("uid"))
        if (m.role >= op.role) throw ApiError(4008, "不能禁言该成员")
        m.mutedUntil = body.long("muted_until") ?: body.long("minutes")?.let { if (it > 0) now() + it * 60_000 else 0L } ?: 0L
        s.postSystem(s.convs.getValue(g.cid), if (m.mutedUntil > now()) "group.member_muted" else "group.member_unmuted", o("operator_id" to me.id, "user_ids" to listOf(m.userId)))
        s.social.memberUpdated(g, m)
        m.wire()
    }
    put("/groups/{id}/mute-all") {
        val g = s.social.group(p("id"))
        s.social.manager(g, me.id)
        g.muteAll = if (body.bool("mute_all") == true) 1 else 0
        s.social.groupChanged(g, me.id, if (g.muteAll == 1) "group.mute_all_on" else "group.mute_all_off")
        g.wire()
    }
    post("/groups/{id}/transfer") {
        val g = s.social.group(p("id"))
        val mine = s.social.member(g, me.id)
        if (mine.role != 3) throw ApiError(4008, "只有群主可以转让")
        val to = s.social.member(g, body.long("to_user_id") ?: body.long("user_id") ?: 0)
        mine.role = 1; to.role = 3; g.ownerId = to.userId
        s.social.groupChanged(g, me.id, "group.owner_transferred", o("from_user_id" to me.id, "to_user_id" to to.userId))
        s.social.memberUpdated(g, mine); s.social.memberUpdated(g, to)
        null
    }
    delete("/groups/{id}/members/{uid}") {
        val g = s.social.group(p("id"))
        val uid = p("uid")
        if (uid == me.id) {
            if (s.social.member(g, me.id).role == 3) throw ApiError(4004, "群主需先转让群")
            s.social.removeMembers(g, me.id, listOf(me.id), "group.member_left")
        } else {
            val op = s.social.manager(g, me.id)
            if (s.social.member(g, uid).role >= op.role) throw ApiError(4008, "不能移除该成员")
            s.social.removeMembers(g, me.id, listOf(uid), "group.member_removed")
        }
        null
    }
    post("/groups/{id}/qrcode") {
        val g = s.social.group(p("id"))
        s.social.member(g, me.id)
        val code = s.token("g")
        s.social.groupQr[code] = g.id to me.id
        o("code" to code, "expires_at" to now() + 7 * 24 * 3600_000L)
    }
    get("/groups/qrcode/{code}") {
        val (gid, sharer) = s.social.groupQr[ps("code")] ?: throw ApiError(4005, "二维码已失效")
        val g = s.social.group(gid)
        if (g.status == 2) throw ApiError(4002, "群已解散")
        o("group_id" to g.id, "name" to g.name, "member_count" to g.members.size,
            "avatar_members" to g.members.keys.take(9).map { s.user(it).let { u -> o("user_id" to u.id, "name" to u.name, "avatar" to u.avatar) } },
            "sharer" to o("user_id" to sharer, "name" to s.user(sharer).name), "expires_at" to now() + 7 * 24 * 3600_000L, "is_member" to (me.id in g.members))
    }
    post("/groups/qrcode/{code}/join") {
        val (gid, sharer) = s.social.groupQr[ps("code")] ?: throw ApiError(4005, "二维码已失效")
        val g = s.social.group(gid)
        if (g.status == 2) throw ApiError(4002, "群已解散")
        s.social.addMembers(g, sharer, listOf(me.id), via = "qrcode")
        o("group" to g.wire(), "conversation" to s.convWire(s.convs.getValue(g.cid), me.id))
    }
    // face-to-face groups: the same four digits within about 1 km meet in one room
    post("/groups/nearby") {
        val code = body.need("code")
        val lat = body.dbl("latitude") ?: 0.0; val lng = body.dbl("longitude") ?: 0.0
        val room = s.social.rooms.values.firstOrNull { r -> r.str("code") == code && (r.long("expires_at") ?: 0) > now() &&
            Math.abs((r.dbl("latitude") ?: 0.0) - lat) < 0.01 && Math.abs((r.dbl("longitude") ?: 0.0) - lng) < 0.01 }
            ?: o("room_id" to s.token("r"), "code" to code, "latitude" to lat, "longitude" to lng, "expires_at" to now() + 10 * 60_000).also { s.social.rooms[it.str("room_id")!!] = it }
        val id = room.str("room_id")!!
        s.social.roomMembers.getOrPut(id) { LinkedHashSet() } += me.id
        roomWire(s, id)
    }
    get("/groups/nearby/{id}") { roomWire(s, ps("id")) }
    post("/groups/nearby/{id}/join") {
        val id = ps("id")
        val room = s.social.rooms[id] ?: throw ApiError(5010, "已超时")
        val gid = room.long("group_id")
        val g = if (gid != null && gid > 0) s.social.group(gid).also { s.social.addMembers(it, it.ownerId, listOf(me.id), via = "nearby") }
        else s.social.createGroup(me.id, "", emptyList(), type = 2).also {
            s.social.rooms[id] = JsonObject(room + ("group_id" to j(it.id)))
            s.postSystem(s.convs.getValue(it.cid), "group.created", o("operator_id" to me.id))
        }
        o("group" to g.wire(), "conversation" to s.convWire(s.convs.getValue(g.cid), me.id))
    }
    post("/groups/nearby/{id}/leave") { s.social.roomMembers[ps("id")]?.remove(me.id); null }
}

private fun roomWire(s: Store, id: String): JsonObject {
    val room = s.social.rooms[id] ?: throw ApiError(5010, "已超时")
    return o("room_id" to id, "code" to room.str("code"), "group_id" to (room.long("group_id") ?: 0), "expires_at" to room.long("expires_at"),
        "members" to s.social.roomMembers[id].orEmpty().mapNotNull { s.users[it] }.map { o("user_id" to it.id, "tenant_id" to it.tenantId, "name" to it.name, "avatar" to it.avatar) })
}
