// Server stand-in: sign-in (password, SMS code, sign-up, invites), tokens, identities, devices, QR login, password, deactivation, step-up verification.
package im.stub.server

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.JsonObject

/**
 * Keeps sign-in state in memory in AuthState, on top of the shared Store, and serves it through
 * authRoutes. An SMS login for a phone whose account has no identity that hasn't left stores a
 * ticket, which signup or the invite routes later redeem. Each sign-in passes through session(),
 * which reuses the device's LoginSession or creates one, and then loginResp(), which issues tokens
 * for every identity that hasn't left and isn't status 2. Step-up checks go requests, begin,
 * confirm (device signature, password or SMS code), after which consume() lets one action use that
 * Verify once. In QR login, confirm stores the login response that status polling then returns.
 */
class Invite(val id: Long, val kind: String, val tenantId: Long, val phone: String, val name: String, val inviterId: Long) {
    var mainDeptId = 0L
    var deptIds = listOf<Long>()
    var status = 1 // 1 pending, 2 accepted, 3 cancelled, 4 rejected
    val createdAt = now()
    var expireAt = now() + 7 * 24 * 3600_000L
    var certRequired = false
    var tenantName = "" // provision: the organization to set up

    fun dto(s: Store) = o(
        "invite_id" to id, "phone" to phone, "name" to name, "main_dept_id" to mainDeptId, "dept_ids" to deptIds,
        "inviter_name" to (s.users[inviterId]?.name ?: ""), "status" to status, "expire_at" to expireAt, "created_at" to createdAt,
    )

    fun summary(s: Store) = o(
        "kind" to kind, "invite_id" to id, "tenant_name" to (s.tenants[tenantId]?.name ?: tenantName), "tenant_kind" to 1,
        "name" to name, "admin_name" to (s.users[inviterId]?.name ?: ""), "inviter_name" to (s.users[inviterId]?.name ?: ""),
        "inviter_app_name" to "", "expire_at" to expireAt, "created_at" to createdAt, "cert_required" to certRequired,
    )
}

class QrLogin(val code: String, val device: JsonObject) {
    var state = "waiting" // scanned, confirmed, cancelled
    var accountId = 0L
    var pushedTo = 0L
    var autoLogin = false
    val expireAt = now() + 120_000
    var result: JsonObject? = null
}

class Verify(val id: String, val userId: Long, val scene: String, val target: String) {
    val nonce = Base64.getEncoder().encodeToString(java.util.UUID.randomUUID().toString().toByteArray())
    var done = false
    var used = false
}

class AuthState(private val s: Store) {
    val invites = LinkedHashMap<Long, Invite>()
    val tickets = HashMap<String, String>() // sign-up / invite ticket -> phone
    val qr = LinkedHashMap<String, QrLogin>()
    val verifies = HashMap<String, Verify>()
    val enrolls = HashMap<String, Pair<Long, String>>() // enroll id -> account, nonce
    val deviceKeys = HashMap<Long, Pair<String, String>>() // account -> key id, public key (X.509, base64)

    /** Tickets our own /captcha hands out, and any ticket beginning with "stub-". */
    fun captchaOk(ticket: String?) = ticket != null && ticket.startsWith("stub-")

    fun pendingInvites(phone: String) = invites.values.filter { it.phone == phone && it.status == 1 && it.expireAt > now() }

    fun session(a: Account, req: Req, body: JsonObject): LoginSession {
        val deviceId = body.str("device_id") ?: req.header("x-device-id") ?: "unknown"
        val type = body.str("device_type") ?: req.header("x-device-type") ?: "android"
        // one phone at a time: another phone of the same account is signed out
        if (type == "android" || type == "ios") s.loginSessions.values
            .filter { it.accountId == a.id && it.deviceId != deviceId && (it.deviceType == "android" || it.deviceType == "ios") }
            .forEach { s.endSession(it, "") }
        val ls = s.loginSessions.values.firstOrNull { it.accountId == a.id && it.deviceId == deviceId }
            ?: LoginSession(s.id(), a.id, deviceId, type).also { s.loginSessions[it.id] = it }
        ls.deviceType = type
        ls.deviceModel = body.str("device_model") ?: ls.deviceModel
        ls.osVersion = body.str("os_version") ?: ls.osVersion
        ls.appVersion = body.str("app_version") ?: req.header("x-app-version") ?: ls.appVersion
        ls.loginAt = now()
        return ls
    }

    /** The LoginResp: tokens for [current] and for each usable identity of the account. */
    fun loginResp(a: Account, current: User, ls: LoginSession, fresh: Boolean): JsonObject {
        if (fresh) s.tokens.values.filter { it.sessionId == ls.id }.forEach { s.revoke(it) }
        val t = s.issue(current.id, ls)
        a.lastUserId = current.id
        val cancelled = fresh && a.deactivateAt > 0
        if (cancelled) { a.deactivateAt = 0; a.deactivateScope = "" }
        val identities = a.userIds.mapNotNull { s.users[it] }.filter { !it.left && it.status != 2 }.map { u ->
            val tt = if (u.id == current.id) t else s.issue(u.id, ls)
            val tn = s.tenants.getValue(u.tenantId)
            JsonObject(o("user" to u.wire(), "tenant_name" to tn.name, "tenant_kind" to tn.kind, "tenant_no" to tn.no) + s.tokenPair(tt))
        }
        val tn = s.tenants.getValue(current.tenantId)
        return JsonObject(s.tokenPair(t) + o(
            "user" to current.wire(), "tenant_name" to tn.name, "tenant_no" to tn.no, "identities" to identities,
            "deactivate_cancelled" to cancelled, "account" to o("account_id" to a.id, "phone" to a.phone),
        ))
    }

    fun lastUser(a: Account): User = a.userIds.mapNotNull { s.users[it] }.filter { !it.left && it.status != 2 }
        .let { us -> us.firstOrNull { it.id == a.lastUserId } ?: us.firstOrNull() } ?: throw ApiError(2010, "账号已停用")

    fun accountByPhone(phone: String) = s.accounts.values.firstOrNull { it.phone == phone }

    /** Joins [inv]'s tenant (a provision invite first sets up the organization). */
    fun accept(inv: Invite, a: Account, cert: JsonObject?): User {
        if (inv.status != 1 || inv.expireAt < now()) throw ApiError(2016, "邀请已失效")
        if (inv.certRequired && cert == null) throw ApiError(1000, "cert required")
        inv.status = 2
        val tenant = s.tenants[inv.tenantId] ?: Tenant(s.id(), cert?.str("name")?.takeIf { it.isNotBlank() } ?: inv.tenantName,
            "T" + s.digits(5), 1).also { s.tenants[it.id] = it; s.dept(it.id, 0, it.name) }
        val dept = if (inv.mainDeptId > 0) inv.mainDeptId else s.depts.values.first { it.tenantId == tenant.id && it.parentId == 0L }.id
        val u = s.newUser(a, tenant, inv.name.ifBlank { s.users[a.lastUserId]?.name ?: a.phone }, dept)
        inv.deptIds.filter { it != dept }.forEach { u.deptIds += it }
        if (inv.kind == "provision") u.orgAdmin = 1
        return u
    }

    fun verifyText(v: Verify, a: Account, deviceId: String) = listOf(
        "XKT-VERIFY-1", v.id, v.nonce, a.id.toString(), v.userId.toString(), deviceId, level(v), opHash(v),
    ).joinToString("\n")

    fun level(v: Verify) = if (v.scene == "view") "view" else "act"
    fun opHash(v: Verify) = MessageDigest.getInstance("SHA-256").digest("${v.scene}:${v.target}".toByteArray()).joinToString("") { "%02x".format(it) }

    fun verifySig(publicKey: String, text: String, signature: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(text.toByteArray()); verify(Base64.getDecoder().decode(signature)) }
    }.getOrDefault(false)

    /** A step-up verification id that was proven for [scene] by [userId]; used once. */
    fun consume(verifyId: String?, userId: Long, scene: String) {
        val v = verifies[verifyId ?: ""] ?: throw ApiError(21003, "验证已失效,请重试")
        if (!v.done || v.used || v.userId != userId || v.scene != scene) throw ApiError(21003, "验证已失效,请重试")
        v.used = true
    }

    fun proof(a: Account, body: JsonObject) {
        body.str("password")?.let { if (it != a.password) throw ApiError(2000, "密码不正确"); return }
        s.checkSms(a.phone, body.str("code"))
    }
}

fun Routes.authRoutes() {
    get("/auth/config", authed = false) {
        val base = server.url + "/oss/"
        o("signup" to "on", "captcha" to o("provider" to "tencent", "app_id" to "stub-captcha"),
            "file_base_url" to base, "file_sign_base_urls" to listOf(base))
    }
    post("/auth/sms-code", authed = false) {
        val phone = body.need("phone")
        body.obj("captcha")?.let { if (!s.auth.captchaOk(it.str("ticket"))) throw ApiError(2019, "需要先完成安全验证") }
        o("retry_after" to s.sendSms(phone, "login"))
    }
    post("/auth/login", authed = false) {
        val a = s.auth.accountByPhone(body.need("phone"))
        if (a == null || a.password.isEmpty() || a.password != body.str("password")) throw ApiError(2004, "手机号或密码错误")
        s.auth.loginResp(a, s.auth.lastUser(a), s.auth.session(a, req, body), true)
    }
    post("/auth/login/sms", authed = false) {
        val phone = body.need("phone")
        s.checkSms(phone, body.str("code"))
        val a = s.auth.accountByPhone(phone)
        if (a != null && a.userIds.any { s.users[it]?.left == false }) return@post s.auth.loginResp(a, s.auth.lastUser(a), s.auth.session(a, req, body), true)
        val ticket = s.token("tk")
        s.auth.tickets[ticket] = phone
        val invites = s.auth.pendingInvites(phone)
        if (invites.isNotEmpty()) throw ApiError(2014, "有待处理的邀请", o("invite_ticket" to ticket, "expires_in" to 600,
            "invites" to invites.map { it.summary(s) }, "signup_open" to true))
        throw ApiError(2017, "手机号未注册", o("ticket" to ticket, "expires_in" to 600, "signup_open" to true))
    }
    post("/auth/signup", authed = false) {
        val phone = s.auth.tickets.remove(body.need("ticket")) ?: throw ApiError(2015, "注册已过期,请重新获取验证码")
        if (s.auth.accountByPhone(phone) != null) throw ApiError(2015, "验证已过期,请重新获取验证码")
        val name = body.need("name").trim()
        if (name.isEmpty() || name.length > 20) throw ApiError(1000, "name too long (max 20)")
        body.str("password")?.takeIf { it.isNotEmpty() }?.let { s.checkPassword(it) }
        val a = Account(s.id(), phone, body.str("password") ?: "").also { s.accounts[it.id] = it }
        val t = Tenant(s.id(), "个人", "P" + s.digits(5), 3).also { s.tenants[it.id] = it }
        val u = s.newUser(a, t, name, 0)
        s.auth.loginResp(a, u, s.auth.session(a, req, body), true)
    }
    post("/auth/invites/accept", authed = false) {
        val phone = s.auth.tickets[body.need("invite_ticket")] ?: throw ApiError(2015, "邀请已过期")
        val inv = s.auth.invites[body.long("invite_id") ?: 0]?.takeIf { it.phone == phone } ?: throw ApiError(2016, "邀请已失效")
        val a = s.auth.accountByPhone(phone) ?: Account(s.id(), phone, "").also { s.accounts[it.id] = it }
        val u = s.auth.accept(inv, a, body.obj("cert"))
        s.auth.tickets.remove(body.str("invite_ticket"))
        s.auth.loginResp(a, u, s.auth.session(a, req, body), true)
    }
    post("/auth/invites/reject", authed = false) {
        val phone = s.auth.tickets[body.need("invite_ticket")] ?: throw ApiError(2015, "邀请已过期")
        s.auth.invites[body.long("invite_id") ?: 0]?.takeIf { it.phone == phone && it.status == 1 }?.status = 4
        null
    }
    post("/auth/invites/cert/recognize", authed = false) {
        if (s.auth.tickets[body.need("invite_ticket")] == null) throw ApiError(2015, "邀请已过期")
        s.files.recognize(body.int("kind") ?: 1, body.need("file_key"))
    }
    post("/auth/refresh", authed = false) {
        val old = s.refreshTokens[body.need("refresh_token")] ?: throw ApiError(2002, "refresh token invalid")
        if (old.refreshExp <= now()) { s.revoke(old); throw ApiError(2002, "refresh token expired") }
        val ls = s.loginSessions[old.sessionId] ?: throw ApiError(2002, "session ended")
        s.users[old.userId]?.takeIf { it.status != 2 && !it.left } ?: throw ApiError(2003, "账号已停用")
        s.revoke(old)
        s.tokenPair(s.issue(old.userId, ls))
    }
    post("/auth/logout") {
        s.loginSessions[token!!.sessionId]?.let { ls ->
            s.tokens.values.filter { it.sessionId == ls.id && it.userId == token!!.userId }.forEach { s.revoke(it) }
            if (s.tokens.values.none { it.sessionId == ls.id }) s.loginSessions.remove(ls.id)
        }
        s.revoke(token!!)
        server.conns.filter { it.token?.access == token!!.access }.forEach { it.close(1000, "logout") }
        null
    }
    post("/auth/switch") {
        val a = s.accountOf(me)
        val target = body.long("user_id")?.takeIf { it in a.userIds }?.let { s.users[it] }?.takeIf { !it.left && it.status != 2 }
            ?: throw ApiError(9500, "你已不在这家企业")
        s.auth.loginResp(a, target, s.loginSessions.getValue(token!!.sessionId), false)
    }
    get("/account/identities") {
        val a = s.accountOf(me)
        o("items" to a.userIds.mapNotNull { s.users[it] }.filter { !it.left }.map { u ->
            val t = s.tenants.getValue(u.tenantId)
            o("user" to u.wire(), "tenant_name" to t.name, "tenant_kind" to t.kind, "tenant_no" to t.no, "usable" to (u.status != 2),
                "unread" to s.social.unread(u.id))
        }, "invites" to s.auth.pendingInvites(a.phone).size,
            "deactivation" to if (a.deactivateAt > 0) o("scope" to a.deactivateScope, "at" to a.deactivateAt) else null,
            "account" to o("account_id" to a.id, "phone" to a.phone))
    }
    // the unread total of this account over its identities (the app asks it for each other account saved on the device)
    get("/account/unread") {
        val a = s.accountOf(me)
        o("account_id" to a.id, "unread" to a.userIds.mapNotNull { s.users[it] }.filter { !it.left }.sumOf { s.social.unread(it.id) })
    }
    post("/account/personal") {
        val a = s.accountOf(me)
        if (a.userIds.any { s.users[it]?.let { u -> !u.left && s.tenants[u.tenantId]?.kind == 3 } == true }) throw ApiError(18004, "个人身份已存在")
        val t = Tenant(s.id(), "个人", "P" + s.digits(5), 3).also { s.tenants[it.id] = it }
        val u = s.newUser(a, t, body.str("name")?.ifBlank { null } ?: me.name, 0)
        s.auth.loginResp(a, u, s.loginSessions.getValue(token!!.sessionId), false)
    }
    put("/account/last-identity") {
        val a = s.accountOf(me)
        body.long("user_id")?.takeIf { it in a.userIds }?.let { a.lastUserId = it }
        null
    }
    get("/account/invites") { o("items" to s.auth.pendingInvites(s.accountOf(me).phone).map { it.summary(s) }) }
    post("/account/invites/{kind}/{id}/accept") {
        val a = s.accountOf(me)
        val inv = s.auth.invites[p("id")]?.takeIf { it.phone == a.phone && it.kind == ps("kind") } ?: throw ApiError(2016, "邀请已失效")
        val u = s.auth.accept(inv, a, body.obj("cert"))
        s.auth.loginResp(a, u, s.loginSessions.getValue(token!!.sessionId), false)
    }
    post("/account/invites/{kind}/{id}/reject") {
        s.auth.invites[p("id")]?.takeIf { it.phone == s.accountOf(me).phone && it.status == 1 }?.status = 4
        null
    }
    post("/account/invites/provision/{id}/cert/recognize") {
        s.auth.invites[p("id")]?.takeIf { it.phone == s.accountOf(me).phone } ?: throw ApiError(2016, "邀请已失效")
        s.files.recognize(body.int("kind") ?: 1, body.need("file_key"))
    }
    get("/auth/sessions") {
        val a = s.accountOf(me)
        val online = server.conns.mapNotNull { it.token?.sessionId }.toSet()
        o("items" to s.loginSessions.values.filter { it.accountId == a.id }.map { ls ->
            o("session_id" to ls.id, "device_type" to ls.deviceType, "device_model" to ls.deviceModel, "os_version" to ls.osVersion,
                "app_version" to ls.appVersion, "login_at" to ls.loginAt, "login_ip" to ls.loginIp, "current" to (ls.id == token!!.sessionId),
                "online" to (ls.id in online || ls.id == token!!.sessionId), "auto_login" to ls.autoLogin,
                "identities" to s.tokens.values.filter { it.sessionId == ls.id }.map { it.userId }.distinct().mapNotNull { s.users[it] }
                    .map { s.tenants[it.tenantId]?.name ?: "" })
        }, "phone_mute" to a.phoneMute)
    }
    delete("/auth/sessions/{id}") {
        val ls = s.loginSessions[p("id")]?.takeIf { it.accountId == me.accountId } ?: throw ApiError(2022, "设备已下线")
        if (ls.id == token!!.sessionId) throw ApiError(1000, "cannot remove this device")
        s.auth.consume(req.header("x-verify-id"), me.id, "remove_device") // any device, a PC too (the app's PC-login page removes it behind the check)
        s.endSession(ls, "device_removed")
        null
    }
    put("/auth/sessions/{id}/auto-login") {
        val ls = s.loginSessions[p("id")]?.takeIf { it.accountId == me.accountId } ?: throw ApiError(2022, "设备已下线")
        ls.autoLogin = body.bool("enabled") ?: false
        null
    }
    put("/auth/phone-mute") { s.accountOf(me).phoneMute = body.bool("enabled") ?: false; null }

    // QR login. A PC/web client (or a test) calls /auth/qr/new; the phone scans imqr://login/<code>.
    post("/auth/qr/new", authed = false) {
        val q = QrLogin(s.token("q"), body)
        s.auth.qr[q.code] = q
        body.str("phone")?.let { phone ->
            val a = s.auth.accountByPhone(phone)
            if (a != null && s.loginSessions.values.any { it.accountId == a.id && it.autoLogin }) q.pushedTo = a.id
        }
        o("code" to q.code, "qr_text" to "imqr://login/${q.code}", "expires_in" to 120, "pushed" to (q.pushedTo > 0))
    }
    get("/auth/qr/status", authed = false) {
        val login = s.auth.qr[q("code") ?: ""] ?: throw ApiError(2012, "二维码已过期")
        JsonObject(o("state" to login.state) + (login.result ?: JsonObject(emptyMap())))
    }
    post("/auth/qr/scan") {
        val q = s.auth.qr[body.need("code")]?.takeIf { it.expireAt > now() && it.state != "cancelled" } ?: throw ApiError(2012, "二维码已过期")
        if (q.state != "waiting" && q.accountId != me.accountId) throw ApiError(2013, "二维码已被扫描")
        q.state = "scanned"; q.accountId = me.accountId
        o("device_type" to (q.device.str("device_type") ?: "pc"), "os_version" to q.device.str("os_version"),
            "app_version" to q.device.str("app_version"), "device_model" to q.device.str("device_model"))
    }
    get("/auth/qr/pending") {
        val q = s.auth.qr.values.lastOrNull { it.pushedTo == me.accountId && it.state == "waiting" && it.expireAt > now() }
        o("item" to q?.let {
            o("code" to it.code, "device_type" to (it.device.str("device_type") ?: "pc"), "device_model" to it.device.str("device_model"),
                "os_version" to it.device.str("os_version"), "app_version" to it.device.str("app_version"),
                "expires_in" to (it.expireAt - now()) / 1000)
        })
    }
    post("/auth/qr/confirm") {
        val q = s.auth.qr[body.need("code")]?.takeIf { it.expireAt > now() && it.state != "cancelled" && it.state != "confirmed" }
            ?: throw ApiError(2012, "二维码已过期")
        if (q.accountId != 0L && q.accountId != me.accountId) throw ApiError(2013, "二维码已被扫描")
        val a = s.accountOf(me)
        val ls = LoginSession(s.id(), a.id, s.token("pc"), q.device.str("device_type") ?: "pc").also { s.loginSessions[it.id] = it }
        ls.deviceModel = q.device.str("device_model") ?: ""; ls.osVersion = q.device.str("os_version") ?: ""
        ls.appVersion = q.device.str("app_version") ?: ""; ls.autoLogin = body.bool("auto_login") ?: false
        q.state = "confirmed"; q.accountId = a.id
        q.result = s.auth.loginResp(a, me, ls, true)
        null
    }
    post("/auth/qr/cancel") {
        s.auth.qr[body.need("code")]?.takeIf { it.state != "confirmed" }?.state = "cancelled"
        null
    }

    // password and deactivation
    post("/auth/password/code") { o("retry_after" to s.sendSms(s.accountOf(me).phone, "password")) }
    put("/auth/password/sms") {
        val a = s.accountOf(me)
        s.checkSms(a.phone, body.str("code"))
        val pw = body.need("new_password")
        s.checkPassword(pw)
        a.password = pw
        val mine = s.loginSessions.getValue(token!!.sessionId)
        s.loginSessions.values.filter { it.accountId == a.id && it.id != mine.id }.toList().forEach { s.endSession(it, "password_changed") }
        s.revoke(token!!)
        s.tokenPair(s.issue(me.id, mine))
    }
    post("/account/deactivate/code") { o("retry_after" to s.sendSms(s.accountOf(me).phone, "deactivate")) }
    post("/account/deactivate") {
        val a = s.accountOf(me)
        s.checkSms(a.phone, body.str("code"))
        val scope = body.str("scope")?.takeIf { it == "personal" || it == "account" } ?: throw ApiError(1000, "bad scope")
        body.str("verify_id")?.takeIf { it.isNotEmpty() }?.let { s.auth.consume(it, me.id, "deactivate") }
        a.deactivateScope = scope
        a.deactivateAt = now() + 7 * 24 * 3600_000L
        o("at" to a.deactivateAt)
    }
    post("/account/deactivate/cancel") { s.accountOf(me).run { deactivateAt = 0; deactivateScope = "" }; null }

    // step-up verification: a device key (ES256) when one is enrolled, else an SMS code or the password
    post("/verify/requests") {
        val scene = body.need("scene")
        val target = body.str("phone") ?: body.str("scope") ?: body.long("session_id")?.toString() ?: ""
        val v = Verify(s.token("v"), me.id, scene, target)
        s.auth.verifies[v.id] = v
        o("verify_id" to v.id)
    }
    post("/verify/enroll/begin") {
        val a = s.accountOf(me)
        val id = s.token("e")
        val nonce = s.token("n")
        s.auth.enrolls[id] = a.id to nonce
        val retry = if (body.str("proof") == "sms") s.sendSms(a.phone, "enroll") else 0
        o("enroll_id" to id, "nonce" to nonce, "retry_after" to retry)
    }
    post("/verify/{id}/begin") {
        val v = s.auth.verifies[ps("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(21000, "verification gone")
        val key = s.auth.deviceKeys[me.accountId]
        val title = when (v.scene) { "phone_change" -> "更换手机号"; "deactivate" -> "注销账号"; "remove_device" -> "下线设备"; else -> "验证身份" }
        o("nonce" to v.nonce, "level" to s.auth.level(v), "title" to title, "detail" to v.target, "op_hash" to s.auth.opHash(v),
            "key_id" to (key?.first ?: ""), "sms" to true, "password" to s.accountOf(me).password.isNotEmpty())
    }
    post("/verify/{id}/sms") {
        s.auth.verifies[ps("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(21000, "verification gone")
        o("retry_after" to s.sendSms(s.accountOf(me).phone, "verify"))
    }
    post("/verify/{id}/confirm") {
        val v = s.auth.verifies[ps("id")]?.takeIf { it.userId == me.id && !it.used } ?: throw ApiError(21000, "verification gone")
        val a = s.accountOf(me)
        if (body.str("method") == "device") {
            val key = s.auth.deviceKeys[a.id]?.takeIf { it.first == body.str("key_id") } ?: throw ApiError(21002, "key rejected")
            val text = s.auth.verifyText(v, a, req.header("x-device-id") ?: "")
            if (!s.auth.verifySig(key.second, text, body.need("signature"))) throw ApiError(21002, "key rejected")
        } else s.auth.proof(a, body)
        v.done = true
        o("verify_id" to v.id)
    }
    post("/verify/enroll") {
        val a = s.accountOf(me)
        val (acc, nonce) = s.auth.enrolls[body.need("enroll_id")]?.takeIf { it.first == a.id } ?: throw ApiError(21000, "enroll gone")
        s.auth.proof(a, body)
        val pub = body.need("public_key")
        val hash = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(pub)).joinToString("") { "%02x".format(it) }
        val text = listOf("XKT-VERIFY-ENROLL-1", body.need("enroll_id"), nonce, acc.toString(), req.header("x-device-id") ?: "", hash).joinToString("\n")
        if (!s.auth.verifySig(pub, text, body.need("signature"))) throw ApiError(21002, "signature rejected")
        s.auth.enrolls.remove(body.need("enroll_id"))
        val keyId = s.token("k")
        s.auth.deviceKeys[a.id] = keyId to pub
        o("key_id" to keyId)
    }
    post("/verify/key/reset/code") { o("retry_after" to s.sendSms(s.accountOf(me).phone, "reset")) }
    post("/verify/key/reset") {
        val a = s.accountOf(me)
        s.auth.proof(a, body)
        s.auth.deviceKeys.remove(a.id)
        null
    }
}
