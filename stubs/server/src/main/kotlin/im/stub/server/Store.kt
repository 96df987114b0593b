// Server stand-in: the in-memory state (seeded accounts, org, tenant; all else built by calls), tokens and the long-connection commands.
package im.stub.server

import java.security.SecureRandom
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

class Tenant(val id: Long, var name: String, val no: String, val kind: Int) // kind 1 enterprise, 3 personal

class Account(val id: Long, var phone: String, var password: String) {
    val userIds = ArrayList<Long>()
    var lastUserId = 0L
    var deactivateScope = ""
    var deactivateAt = 0L
    var reco = true
    var phoneMute = false
}

class User(val id: Long, var accountId: Long, val tenantId: Long, var name: String, var phone: String) : Wire {
    var avatar = ""
    var imId = ""
    var imIdNextChangeAt = 0L
    var gender = 0
    var signature = ""
    var email = ""
    var tel = ""
    var mainDeptId = 0L
    var deptIds = mutableListOf<Long>()
    var role = 1
    var status = 1 // 2 disabled
    var kind = 1 // 2 bot
    var updatedAt = now()
    var left = false
    var workStatus: JsonObject? = null
    val settings = mutableMapOf("push_show_detail" to true, "call_invite_notify" to true, "msg_vibrate" to true, "find_by_phone" to true, "find_by_im_id" to true)
    var convVersion = 0L
    var orgAdmin = 0 // 0 none, 1 main, 2 sub
    var adminDepts = listOf<Long>()
    var adminPerms = listOf<String>()
    lateinit var store: Store

    override fun wire(viewer: Long): JsonObject {
        val t = store.tenants[tenantId]
        val py = syllables(name)
        return o(
            "user_id" to id, "name" to name, "name_pinyin" to py.joinToString(""), "name_initials" to py.joinToString("") { it.take(1) },
            "avatar" to avatar, "phone" to phone, "main_dept_id" to mainDeptId, "dept_ids" to deptIds, "role" to role,
            "status" to status, "updated_at" to updatedAt, "im_id" to imId, "gender" to gender, "signature" to signature,
            "email" to email, "tel" to tel, "im_id_next_change_at" to imIdNextChangeAt, "kind" to kind, "tenant_id" to tenantId,
            "tenant_name" to (t?.name ?: ""), "tenant_kind" to (t?.kind ?: 1),
            "work_status" to workStatus?.takeIf { (it.long("expire_at") ?: 0L).let { e -> e == 0L || e > now() } },
        )
    }
}

private val pinyinFormat = HanyuPinyinOutputFormat().apply { toneType = HanyuPinyinToneType.WITHOUT_TONE; vCharType = HanyuPinyinVCharType.WITH_V }

/** A name's pinyin a character each, lower case without tones (a character's first reading; other characters lower-cased). */
private fun syllables(name: String) = name.map { PinyinHelper.toHanyuPinyinStringArray(it, pinyinFormat)?.firstOrNull() ?: it.lowercase() }

class Dept(val id: Long, val tenantId: Long, var parentId: Long, var name: String, var sort: Int = 0) {
    var leaderIds = mutableListOf<Long>()
}

class Token(val access: String, val refresh: String, val userId: Long, val sessionId: Long, var accessExp: Long, var refreshExp: Long)

class LoginSession(val id: Long, val accountId: Long, val deviceId: String, var deviceType: String) {
    var deviceModel = ""
    var osVersion = ""
    var appVersion = ""
    var loginAt = now()
    /**
     * Every login session keeps this fixed loopback address, because nothing in these files sets
     * it from the request; a real server records the address the client actually connected from.
     */
    var loginIp = "127.0.0.1"
    var autoLogin = false
}

class ConvState(var isMember: Int = 1) {
    var leftSeq = 0L // the last seq a former member may see
    var top = 0
    var muted = 0
    var deleted = 0
    var markedUnread = 0
    var readSeq = 0L
    var minVisibleSeq = 0L
    var version = 0L
    var updatedAt = now()
}

class Msg(
    val cid: Long, val id: Long, val seq: Long, val clientMsgId: String, val senderId: Long, val type: String,
    var content: JsonElement, val mentionIds: List<Long>, val replyToSeq: Long, val ts: Long,
) : Wire {
    var status = 1 // 2 revoked
    var sig = ""
    val reactions = LinkedHashMap<String, LinkedHashSet<Long>>()
    override fun wire(viewer: Long) = o(
        "cid" to cid, "msg_id" to id, "msg_seq" to seq, "client_msg_id" to clientMsgId, "sender_id" to senderId, "type" to type,
        "content" to content, "mention_ids" to mentionIds, "reply_to_seq" to replyToSeq, "status" to status, "ts" to ts, "sig" to sig,
    )

    fun text(): String = (content as? JsonObject)?.let { it.str("text") ?: it.str("name") ?: it.str("title") ?: it.str("summary") } ?: ""
}

class Conv(val cid: Long, val type: Int, var groupId: Long = 0) { // type 1 single, 2 group
    val members = LinkedHashSet<Long>()
    val msgs = ArrayList<Msg>()
    val state = HashMap<Long, ConvState>()
    val lastSeq get() = msgs.size.toLong()
    var updatedAt = now()
    val clientIds = HashMap<String, Msg>()
}

class Sms(val code: String, val at: Long, val purpose: String) {
    var fails = 0
}

class Store(val server: StubServer) {
    private val rnd = SecureRandom()
    private var ids = 100_000L
    fun id(): Long = ++ids
    fun token(prefix: String) = prefix + "-" + (1..24).map { "abcdefghijklmnopqrstuvwxyz0123456789"[rnd.nextInt(36)] }.joinToString("")
    fun digits(n: Int) = (1..n).map { ('0' + rnd.nextInt(10)) }.joinToString("")

    val tenants = LinkedHashMap<Long, Tenant>()
    val accounts = LinkedHashMap<Long, Account>()
    val users = LinkedHashMap<Long, User>()
    val depts = LinkedHashMap<Long, Dept>()
    val tokens = HashMap<String, Token>()
    val refreshTokens = HashMap<String, Token>()
    val loginSessions = LinkedHashMap<Long, LoginSession>()
    val smsCodes = HashMap<String, Sms>()
    val convs = LinkedHashMap<Long, Conv>()
    val singles = HashMap<Pair<Long, Long>, Long>()
    val auth = AuthState(this)
    val social = Social(this)
    val work = Work(this)
    val live = Live(this)
    val files = Files(this)
    val assistant = Assist(this)

    init { seed() }

    fun log(line: String) = server.log(line)
    fun accountOf(u: User) = accounts.getValue(u.accountId)
    fun user(id: Long): User = users[id] ?: throw ApiError(3000, "no such user")
    fun tenantUsers(tenantId: Long) = users.values.filter { it.tenantId == tenantId && !it.left && it.kind == 1 }

    // ---- seed ----------------------------------------------------------------------------------

    lateinit var tenant: Tenant

    private fun seed() {
        tenant = Tenant(id(), "示例科技", "T0001", 1).also { tenants[it.id] = it }
        val root = dept(tenant.id, 0, "示例科技")
        val rd = dept(tenant.id, root.id, "研发部", 1)
        val sales = dept(tenant.id, root.id, "市场部", 2)
        val alice = account("13800000001", "pass1234", "张三", root.id, tenant)
        val bob = account("13800000002", "pass1234", "李四", rd.id, tenant)
        val carol = account("13800000003", "pass1234", "王五", rd.id, tenant)
        val dave = account("13800000004", "pass1234", "赵六", sales.id, tenant)
        alice.orgAdmin = 1
        root.leaderIds += alice.id
        rd.leaderIds += bob.id
        // a second identity for Zhang San: a personal space
        val personal = Tenant(id(), "个人", "P0001", 3).also { tenants[it.id] = it }
        newUser(accounts.getValue(alice.accountId), personal, "张三", 0)
        // friends and a group so a fresh run has something to open
        social.friend(alice.id, bob.id)
        social.friend(alice.id, carol.id)
        val team = social.createGroup(alice.id, "项目组", listOf(bob.id, carol.id, dave.id))
        postSystem(convs.getValue(team.cid), "group.created", o("operator_id" to alice.id))
        // an invitation to set up a new organization (needs a business licence), for 赵六
        Invite(id(), "provision", 0, dave.phone, dave.name, alice.id).apply { certRequired = true; tenantName = "新公司" }.also { auth.invites[it.id] = it }
        val bot = newUser(null, tenant, "小助手", 0).apply { kind = 2 }
        work.seed(tenant, alice, bot)
        files.seed()
    }

    fun seedSummary(): List<String> = accounts.values.map { a ->
        val names = a.userIds.mapNotNull { users[it] }.joinToString(", ") { "${it.name} @ ${tenants[it.tenantId]?.name}" }
        "${a.phone} / ${a.password}  ($names)"
    }

    fun dept(tenantId: Long, parent: Long, name: String, sort: Int = 0) = Dept(id(), tenantId, parent, name, sort).also { depts[it.id] = it }

    private fun account(phone: String, password: String, name: String, deptId: Long, t: Tenant): User {
        val a = Account(id(), phone, password).also { accounts[it.id] = it }
        return newUser(a, t, name, deptId)
    }

    fun newUser(a: Account?, t: Tenant, name: String, deptId: Long): User {
        val u = User(id(), a?.id ?: 0, t.id, name, a?.phone ?: "")
        u.store = this
        u.imId = "im" + u.id
        if (deptId > 0) { u.mainDeptId = deptId; u.deptIds += deptId }
        users[u.id] = u
        if (a != null) { a.userIds += u.id; if (a.lastUserId == 0L) a.lastUserId = u.id }
        return u
    }

    // ---- tokens and sessions --------------------------------------------------------------------

    fun issue(userId: Long, session: LoginSession): Token {
        val t = Token(token("at"), token("rt"), userId, session.id, now() + server.accessTtlMs, now() + server.refreshTtlMs)
        tokens[t.access] = t
        refreshTokens[t.refresh] = t
        return t
    }

    fun revoke(t: Token) { tokens.remove(t.access); refreshTokens.remove(t.refresh) }

    fun tokenPair(t: Token) = o(
        "access_token" to t.access, "expires_in" to (t.accessExp - now()) / 1000, "refresh_token" to t.refresh,
        "refresh_expires_in" to (t.refreshExp - now()) / 1000,
    )

    /** Bearer check: 2002 without a token, 2001 for an expired or unknown one (the app refreshes; a dead refresh token then
     *  gets 2002), 2003 for a disabled user or one who left the organization. */
    fun authorize(req: Req): Token {
        val bearer = req.header("authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(2002, "not logged in")
        return checkToken(bearer)
    }

    fun checkToken(access: String): Token {
        val t = tokens[access] ?: throw ApiError(2001, "token invalid")
        if (t.accessExp <= now()) throw ApiError(2001, "access token expired")
        val u = users[t.userId] ?: throw ApiError(2001, "token invalid")
        if (u.status == 2 || u.left) throw ApiError(2003, "account disabled")
        return t
    }

    /** Ends every token of [session] and closes its connections with a kick. */
    fun endSession(session: LoginSession, reason: String) {
        val gone = tokens.values.filter { it.sessionId == session.id }
        gone.forEach { revoke(it) }
        loginSessions.remove(session.id)
        val ids = gone.map { it.access }.toSet()
        for (c in server.conns) if (c.token?.access in ids) {
            c.send(o("ver" to 1, "cmd" to "KICK", "seq" to 0, "data" to o("reason" to reason, "device_type" to session.deviceType, "ts" to now())))
            c.close(4002, reason)
        }
    }

    /** Sends a new code to [phone] for [purpose]: once a minute per phone and purpose (2008 with retry_after). */
    fun sendSms(phone: String, purpose: String): Int {
        val last = smsCodes[phone]?.takeIf { it.purpose == purpose }
        if (last != null && now() - last.at < 60_000) {
            val wait = ((60_000 - (now() - last.at)) / 1000 + 1).toInt()
            throw ApiError(2008, "发送太频繁", o("retry_after" to wait))
        }
        val code = digits(6)
        smsCodes[phone] = Sms(code, now(), purpose)
        // No text message is sent here: the code is only written to the server log, whereas a real
        // verification service delivers it to the phone, so a tester reads the code from the log.
        server.log("SMS code for $phone: $code")
        return 60
    }

    /** 2007 for a wrong or expired code; the fifth wrong try spends the code (2006). */
    fun checkSms(phone: String, code: String?) {
        val sms = smsCodes[phone]
        if (sms == null || now() - sms.at > 10 * 60_000) throw ApiError(2007, "验证码不正确或已过期")
        if (code != sms.code) {
            if (++sms.fails >= 5) { smsCodes.remove(phone); throw ApiError(2006, "尝试次数过多") }
            throw ApiError(2007, "验证码不正确或已过期")
        }
        smsCodes.remove(phone)
    }

    fun checkPassword(pw: String) {
        if (pw.length < 8 || pw.none { it.isLetter() } || pw.none { it.isDigit() }) throw ApiError(2005, "密码至少 8 位,并同时包含字母和数字")
    }

    // ---- conversations ------------------------------------------------------------------------

    fun state(c: Conv, uid: Long) = c.state.getOrPut(uid) { ConvState() }

    /** Marks [c] changed for [uids] (conv_version moves on) and tells their devices. */
    fun touch(c: Conv, uids: Collection<Long> = c.state.keys, notify: Boolean = false) {
        c.updatedAt = now()
        for (uid in uids.toSet()) {
            val u = users[uid] ?: continue
            val st = state(c, uid)
            st.version = ++u.convVersion
            st.updatedAt = now()
            if (notify) server.notify(listOf(uid), "conv.updated", convWire(c, uid))
        }
    }

    fun convWire(c: Conv, viewer: Long): JsonObject {
        val st = state(c, viewer)
        val peer = if (c.type == 1) c.members.firstOrNull { it != viewer } ?: viewer else 0L
        return o(
            "cid" to c.cid, "type" to c.type, "peer_id" to peer, "group_id" to c.groupId, "last_msg_seq" to social.lastVisible(c, viewer),
            "read_seq" to st.readSeq, "min_visible_seq" to st.minVisibleSeq, "retained_from_seq" to 0, "is_top" to st.top,
            "is_muted" to st.muted, "is_deleted" to st.deleted, "is_member" to st.isMember, "marked_unread" to st.markedUnread,
            "archive_days" to 0, "version" to st.version, "updated_at" to c.updatedAt,
        )
    }

    fun conv(cid: Long, viewer: Long): Conv {
        val c = convs[cid] ?: throw ApiError(4000, "会话不存在")
        if (viewer !in c.state.keys) throw ApiError(4001, "你已不在该会话中")
        return c
    }

    fun single(a: Long, b: Long): Conv {
        val key = minOf(a, b) to maxOf(a, b)
        singles[key]?.let { return convs.getValue(it) }
        val c = Conv(id(), 1)
        c.members += a; c.members += b
        convs[c.cid] = c
        singles[key] = c.cid
        state(c, a); state(c, b)
        touch(c)
        return c
    }

    /** Stores a message, gives it the conversation's next seq and pushes NEW_MSG to every member connection but [from]. */
    fun post(c: Conv, sender: Long, type: String, content: JsonElement, clientMsgId: String = token("s"), mentions: List<Long> = emptyList(),
             replyTo: Long = 0, from: WsConn? = null): Msg {
        val m = Msg(c.cid, id(), c.lastSeq + 1, clientMsgId, sender, type, content, mentions, replyTo, now())
        m.sig = social.sig(m)
        c.msgs += m
        c.clientIds[clientMsgId] = m
        for (uid in c.members) {
            val st = state(c, uid)
            if (st.deleted == 1) { st.deleted = 0; touch(c, listOf(uid)) }
            if (uid == sender) st.readSeq = m.seq
        }
        c.updatedAt = m.ts
        val data = m.wire()
        for (uid in c.members) server.push(uid, "NEW_MSG", data, from)
        return m
    }

    fun postSystem(c: Conv, code: String, params: JsonObject, operator: Long = params.long("operator_id") ?: 0L) =
        post(c, operator, "system", o("code" to code, "params" to params))

    // ---- the long connection -------------------------------------------------------------------

    /** Answers one packet; null means no answer (fire-and-forget commands). */
    fun onPacket(conn: WsConn, cmd: String, data: JsonObject): JsonElement? {
        if (conn.token == null && cmd != "AUTH") throw ApiError(2002, "auth first")
        when (cmd) {
            "AUTH" -> {
                val t = checkToken(data.need("token"))
                conn.token = t; conn.userId = t.userId; conn.deviceId = data.str("device_id") ?: ""
                // a newer connection of the same user and device replaces the older one
                server.conns.filter { it !== conn && it.userId == t.userId && it.deviceId == conn.deviceId }.forEach { it.close(4001, "replaced") }
                val u = user(t.userId)
                return o("user_id" to u.id, "tenant_id" to u.tenantId, "conn_id" to token("c"), "ts" to now(),
                    "heartbeat_interval" to 30, "heartbeat_timeout" to 90)
            }
            "PING" -> return o("ts" to now())
        }
        val t = conn.token!!
        if (tokens[t.access] == null) throw ApiError(2001, "token invalid")
        val me = t.userId
        return when (cmd) {
            "SEND_MSG" -> {
                val c = conv(data.long("cid") ?: 0, me)
                if (state(c, me).isMember == 0 || me !in c.members) throw ApiError(4001, "你已不在该会话中")
                social.checkSend(c, me)
                val clientId = data.need("client_msg_id")
                val type = data.need("type")
                var content = data["content"] ?: JsonObject(emptyMap())
                val text = (content as? JsonObject)?.str("text") ?: ""
                if (type == "text" && text.codePointCount(0, text.length) > 5000) throw ApiError(4009, "超过 5000 字")
                if (type == "chat_record") content = social.chatRecord(me, content as? JsonObject ?: throw ApiError(1000, "bad chat_record"))
                val m = c.clientIds[clientId]?.takeIf { it.senderId == me }
                    ?: post(c, me, type, content, clientId, data.longs("mention_ids"),
                        data.long("reply_to_seq") ?: 0, conn)
                o("cid" to c.cid, "client_msg_id" to clientId, "msg_id" to m.id, "msg_seq" to m.seq, "ts" to m.ts)
            }
            "SYNC_CHECK" -> {
                val u = user(me)
                val since = data.long("conv_version") ?: 0
                val changed = convs.values.filter { c -> c.state[me]?.let { it.version > since } == true }
                val gaps = data.arr("convs").mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    val c = convs[o.long("cid") ?: 0] ?: return@mapNotNull null
                    if (c.state[me] == null) return@mapNotNull null
                    val synced = o.long("synced_seq") ?: 0
                    val last = social.lastVisible(c, me)
                    if (synced == last) null else o("cid" to c.cid, "from" to synced + 1, "to" to last)
                }
                o("conv_version" to u.convVersion, "gaps" to gaps, "changed_convs" to changed.map { convWire(it, me) })
            }
            "READ_ACK" -> {
                val c = convs[data.long("cid") ?: 0] ?: return null
                val st = c.state[me] ?: return null
                val seq = minOf(data.long("read_seq") ?: 0, c.lastSeq)
                if (seq > st.readSeq || st.markedUnread == 1) {
                    st.readSeq = maxOf(st.readSeq, seq); st.markedUnread = 0
                    touch(c, listOf(me))
                    val upd = o("cid" to c.cid, "user_id" to me, "read_seq" to st.readSeq, "ts" to now())
                    for (uid in c.members) server.push(uid, "READ_UPDATE", upd, conn)
                }
                null
            }
            "MSG_ACK" -> null
            else -> throw ApiError(1000, "unknown cmd $cmd")
        }
    }

    /** Answers what lies outside /api/v1: object storage, the captcha stand-in, the update manifest. */
    fun rawRequest(req: Req): Any = files.raw(req)
}
