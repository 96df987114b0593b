// Server stand-in: users and settings, lookup, friends and requests, blocks, the org snapshot and org admin, account tags, tenant links.
package im.stub.server

import kotlinx.serialization.json.JsonObject

private fun Store.orgVersion(tenantId: Long): Long = users.values.filter { it.tenantId == tenantId }.maxOfOrNull { it.updatedAt }
    ?.let { maxOf(it, work.orgStamp[tenantId] ?: 0L) } ?: 0L

private fun Store.orgChanged(tenantId: Long) { work.orgStamp[tenantId] = maxOf(now(), (work.orgStamp[tenantId] ?: 0L) + 1) }

private fun Store.deptWire(d: Dept): JsonObject {
    fun path(x: Dept): String = depts[x.parentId]?.let { path(it) + "/" + x.id } ?: x.id.toString()
    return o("dept_id" to d.id, "parent_id" to d.parentId, "name" to d.name, "path" to path(d), "sort" to d.sort,
        "user_count" to tenantUsers(d.tenantId).count { d.id in it.deptIds }, "leader_ids" to d.leaderIds)
}

private fun Store.adminRole(u: User) = when (u.orgAdmin) { 1 -> "main"; 2 -> "sub"; else -> "none" }

/** Main admins manage everyone in the tenant; sub admins the users of their departments and below. */
private fun Store.manages(admin: User, target: User): Boolean {
    if (admin.tenantId != target.tenantId) return false
    if (admin.orgAdmin == 1) return true
    if (admin.orgAdmin != 2) return false
    fun under(d: Long?): Boolean = d != null && d != 0L && (d in admin.adminDepts || under(depts[d]?.parentId))
    return target.deptIds.any { under(it) }
}

private fun Call.admin(): User = me.also { if (it.orgAdmin == 0) throw ApiError(3002, "你没有这项管理权限") }

private fun Call.managed(uid: Long): User {
    val u = s.user(uid)
    if (!s.manages(admin(), u)) throw ApiError(3002, "不在你的管理范围")
    return u
}

fun Routes.peopleRoutes() {
    // the signed-in user
    get("/users/me") { me.wire() }
    for (m in listOf("PUT", "PATCH")) {
        val h: Call.() -> Any? = {
            body.str("name")?.let { if (it.isBlank()) throw ApiError(1000, "名字不能为空"); me.name = it.trim() }
            body.str("avatar")?.let { me.avatar = it }
            body.int("gender")?.let { me.gender = it }
            body.str("signature")?.let { me.signature = it }
            body.str("email")?.let { me.email = it }
            body.str("tel")?.let { me.tel = it }
            me.updatedAt = now()
            me.wire()
        }
        if (m == "PUT") put("/users/me", h = h) else patch("/users/me", h = h)
    }
    get("/users/me/settings") { JsonObject(me.settings.mapValues { j(it.value) }) }
    put("/users/me/settings") {
        for (k in me.settings.keys.toList()) body.bool(k)?.let { me.settings[k] = it }
        JsonObject(me.settings.mapValues { j(it.value) })
    }
    post("/users/me/phone/code") {
        val phone = body.need("phone")
        if (s.auth.accountByPhone(phone) != null) throw ApiError(3011, "这个手机号已经注册了")
        o("retry_after" to s.sendSms(phone, "phone"))
    }
    put("/users/me/phone") {
        val phone = body.need("phone")
        if (s.auth.accountByPhone(phone) != null) throw ApiError(3011, "这个手机号已经注册了")
        s.checkSms(phone, body.str("code"))
        body.str("verify_id")?.let { s.auth.consume(it, me.id, "phone_change") }
        val a = s.accountOf(me)
        a.phone = phone
        a.userIds.mapNotNull { s.users[it] }.forEach { it.phone = phone; it.updatedAt = now() }
        me.wire()
    }
    put("/users/me/im-id") {
        val id = body.need("im_id")
        if (!Regex("^[A-Za-z][A-Za-z0-9_-]{5,19}$").matches(id)) throw ApiError(1000, "IM 号格式不正确")
        if (me.imIdNextChangeAt > now()) throw ApiError(3021, "暂不能修改", o("next_change_at" to me.imIdNextChangeAt))
        if (s.users.values.any { it.imId.equals(id, true) && it.id != me.id }) throw ApiError(3015, "IM 号已被占用")
        me.imId = id
        me.imIdNextChangeAt = now() + 365L * 24 * 3600_000
        me.updatedAt = now()
        me.wire()
    }
    put("/users/me/work-status") {
        me.workStatus = o("kind" to (body.str("kind") ?: ""), "text" to body.need("text"), "expire_at" to (body.long("expire_at") ?: 0))
        me.updatedAt = now()
        me.wire()
    }
    delete("/users/me/work-status") { me.workStatus = null; me.updatedAt = now(); me.wire() }
    post("/users/me/qrcode") {
        val code = s.token("u")
        s.work.personQr[code] = me.id to now() + 7 * 24 * 3600_000L
        o("code" to code, "qr_text" to "imqr://user/${me.id}?code=$code", "expires_at" to now() + 7 * 24 * 3600_000L)
    }
    get("/users/qrcode/{code}") {
        val (uid, exp) = s.work.personQr[ps("code")] ?: throw ApiError(3000, "用户不存在")
        if (exp < now()) throw ApiError(3022, "二维码已过期")
        o("user" to s.user(uid).wire())
    }
    post("/users/by-qr") {
        val code = body.need("qr").trim().substringAfterLast('/').substringAfter("code=")
        val (uid, exp) = s.work.personQr[code] ?: throw ApiError(3000, "用户不存在")
        if (exp < now()) throw ApiError(3022, "二维码已过期")
        o("user" to s.user(uid).wire())
    }
    get("/users/{id}") { s.user(p("id")).wire() }
    post("/users/batch") { o("items" to body.longs("user_ids").mapNotNull { s.users[it] }.map { it.wire() }) }
    post("/users/lookup") {
        val phone = body.str("phone")
        val imId = body.str("im_id")
        val found = s.users.values.filter { u -> !u.left && u.kind == 1 &&
            (phone != null && u.phone == phone && (u.settings["find_by_phone"] == true || u.tenantId == me.tenantId) ||
                imId != null && u.imId.equals(imId, true) && (u.settings["find_by_im_id"] == true || u.tenantId == me.tenantId)) }
        if (found.isEmpty()) throw ApiError(3000, "用户不存在")
        val items = found.map { JsonObject(it.wire() + ("self" to j(it.accountId == me.accountId))) }
        o("user" to (items.firstOrNull { (it.long("tenant_id") ?: 0) == me.tenantId } ?: items.first()), "items" to items)
    }
    post("/users/match-phones") {
        val phones = body.strs("phones").toSet()
        o("items" to s.users.values.filter { it.phone in phones && !it.left && it.kind == 1 && it.accountId != me.accountId &&
            (it.settings["find_by_phone"] == true || it.tenantId == me.tenantId) }
            .groupBy { it.phone }.map { (ph, us) -> o("phone" to ph, "user_id" to (us.firstOrNull { it.tenantId == me.tenantId } ?: us.first()).id) })
    }

    // friends
    get("/friends") { o("items" to s.social.friends[me.id].orEmpty().map { (uid, v) -> o("user_id" to uid, "remark" to v.first, "created_at" to v.second) }) }
    put("/friends/{uid}") {
        val map = s.social.friends[me.id] ?: throw ApiError(3012, "不是好友")
        val cur = map[p("uid")] ?: throw ApiError(3012, "不是好友")
        map[p("uid")] = (body.str("remark") ?: "").trim() to cur.second
        o("user_id" to p("uid"), "remark" to map.getValue(p("uid")).first, "created_at" to cur.second)
    }
    delete("/friends/{uid}") {
        s.social.friends[me.id]?.remove(p("uid"))
        s.social.friends[p("uid")]?.remove(me.id)
        null
    }
    get("/friends/requests") { o("items" to s.social.requests.values.filter { it.to == me.id || it.from == me.id }.reversed().map { it.wire() }) }
    post("/friends/requests") {
        val to = s.user(body.long("user_id") ?: 0)
        if (to.id == me.id) throw ApiError(1000, "不能添加自己")
        if (s.social.isFriend(me.id, to.id)) throw ApiError(3013, "已经是好友")
        if (s.social.blocked(to.id, me.id)) throw ApiError(3014, "对方拒绝添加")
        val r = s.social.requests.values.firstOrNull { it.from == me.id && it.to == to.id && it.status == 0 }?.also {
            it.message = body.str("message") ?: it.message; it.updatedAt = now()
        } ?: FriendReq(s.id(), me.id, to.id, body.str("message") ?: "").also { s.social.requests[it.id] = it }
        server.notify(listOf(to.id), "friend.request", r.wire())
        r.wire()
    }
    post("/friends/requests/{id}/accept") {
        val r = s.social.requests[p("id")]?.takeIf { it.to == me.id } ?: throw ApiError(3016, "申请不存在")
        if (r.status == 2) throw ApiError(3016, "申请已处理")
        r.status = 1; r.updatedAt = now()
        s.social.friend(r.from, r.to)
        val c = s.single(r.from, r.to)
        s.postSystem(c, "friend.added", o("operator_id" to me.id, "user_ids" to listOf(r.from, r.to)))
        server.notify(listOf(r.from, r.to), "friend.accepted", r.wire())
        o("request" to r.wire(), "conversation" to s.convWire(c, me.id))
    }
    post("/friends/requests/{id}/reject") {
        val r = s.social.requests[p("id")]?.takeIf { it.to == me.id } ?: throw ApiError(3016, "申请不存在")
        if (r.status == 0) { r.status = 2; r.updatedAt = now() }
        r.wire()
    }

    // blocks
    get("/blocks") { o("items" to s.social.blocks[me.id].orEmpty().map { (uid, at) -> o("user" to s.users[uid]?.wire(), "created_at" to at) }) }
    post("/blocks") { s.social.blocks.getOrPut(me.id) { LinkedHashMap() }.putIfAbsent(s.user(body.long("user_id") ?: 0).id, now()); null }
    delete("/blocks/{uid}") { s.social.blocks[me.id]?.remove(p("uid")); null }

    // tenant links (partner organizations linked to this one)
    get("/tenant-links") { o("items" to s.work.links.filter { it.long("tenant_id") != me.tenantId && me.tenantId in s.work.linkTenants(it) }) }

    // the org
    get("/org/snapshot") {
        val v = s.orgVersion(me.tenantId)
        val etag = "\"$v\""
        if (req.header("if-none-match") == etag) return@get Raw(304, "application/json", ByteArray(0), mapOf("ETag" to etag))
        val data = o("version" to v, "departments" to s.depts.values.filter { it.tenantId == me.tenantId }.map { s.deptWire(it) },
            "users" to s.users.values.filter { it.tenantId == me.tenantId && !it.left }.map { it.wire() })
        Raw(200, "application/json; charset=utf-8", o("code" to 0, "msg" to "ok", "data" to data).toString().toByteArray(), mapOf("ETag" to etag))
    }
    get("/org-admin/me") { o("role" to s.adminRole(me), "dept_ids" to me.adminDepts, "perms" to me.adminPerms) }
    get("/org-admin/admins") {
        admin()
        val us = s.tenantUsers(me.tenantId)
        o("main_ids" to us.filter { it.orgAdmin == 1 }.map { it.id },
            "subs" to us.filter { it.orgAdmin == 2 }.map { o("user_id" to it.id, "dept_ids" to it.adminDepts, "perms" to it.adminPerms) })
    }
    put("/org-admin/admins/{uid}") {
        if (admin().orgAdmin != 1) throw ApiError(3002, "需要主管理员")
        val u = s.user(p("uid")).takeIf { it.tenantId == me.tenantId } ?: throw ApiError(3000, "用户不存在")
        when (body.str("role")) {
            "main" -> u.orgAdmin = 1
            "sub" -> { u.orgAdmin = 2; u.adminDepts = body.longs("dept_ids"); u.adminPerms = body.strs("perms") }
            else -> { if (u.id == me.id) throw ApiError(16002, "不能取消自己"); u.orgAdmin = 0; u.adminDepts = emptyList(); u.adminPerms = emptyList() }
        }
        o("user_id" to u.id, "dept_ids" to u.adminDepts, "perms" to u.adminPerms, "role" to s.adminRole(u))
    }
    get("/org-admin/users/{uid}") {
        val u = s.user(p("uid"))
        o("user" to u.wire(), "manageable" to s.manages(admin(), u), "admin" to s.adminRole(u))
    }
    post("/org-admin/users") {
        val adm = admin()
        val phone = body.need("phone")
        val main = body.long("main_dept_id")?.takeIf { s.depts[it]?.tenantId == me.tenantId } ?: throw ApiError(3001, "部门不存在")
        if (adm.orgAdmin == 2 && !s.manages(adm, User(0, 0, me.tenantId, "", "").also { it.deptIds += main })) throw ApiError(3002, "不在你的管理范围")
        if (s.tenantUsers(me.tenantId).any { it.phone == phone }) throw ApiError(16004, "该手机号已在组织中")
        val a = s.auth.accountByPhone(phone)
        val password = body.str("password")?.takeIf { it.isNotEmpty() }
        if (a == null && password != null) {
            s.checkPassword(password)
            val acc = Account(s.id(), phone, password).also { s.accounts[it.id] = it }
            val u = s.newUser(acc, s.tenants.getValue(me.tenantId), body.need("name"), main)
            body.longs("dept_ids").filter { it != main }.forEach { u.deptIds += it }
            s.orgChanged(me.tenantId)
            return@post u.wire()
        }
        val inv = Invite(s.id(), "join", me.tenantId, phone, body.need("name"), me.id)
        inv.mainDeptId = main; inv.deptIds = body.longs("dept_ids")
        s.auth.invites[inv.id] = inv
        s.log("join invite ${inv.id} for $phone to ${s.tenants[me.tenantId]?.name}")
        o("invited" to true, "invite" to inv.dto(s))
    }
    patch("/org-admin/users/{uid}") {
        val u = managed(p("uid"))
        body.str("name")?.let { u.name = it }
        body.str("phone")?.let { u.phone = it }
        body.long("main_dept_id")?.let { u.mainDeptId = it; if (it !in u.deptIds) u.deptIds.add(0, it) }
        if (body.containsKey("dept_ids")) u.deptIds = (listOf(u.mainDeptId) + body.longs("dept_ids")).distinct().toMutableList()
        u.updatedAt = now()
        u.wire()
    }
    post("/org-admin/users/{uid}/disable") { managed(p("uid")).let { it.status = 2; it.updatedAt = now()
        s.tokens.values.filter { t -> t.userId == it.id }.toList().forEach { t -> s.revoke(t) }
        server.conns.filter { c -> c.userId == it.id }.forEach { c ->
            c.send(o("ver" to 1, "cmd" to "KICK", "seq" to 0, "data" to o("reason" to "account_disabled", "ts" to now()))); c.close(4002, "account_disabled") }
    }; null }
    post("/org-admin/users/{uid}/enable") { managed(p("uid")).let { it.status = 1; it.updatedAt = now() }; null }
    post("/org-admin/users/{uid}/leave") { managed(p("uid")).let { it.left = true; it.updatedAt = now(); s.orgChanged(it.tenantId) }; null }
    post("/org-admin/users/{uid}/reset-password") {
        val u = managed(p("uid"))
        val pw = s.digits(8)
        s.accounts[u.accountId]?.password = pw
        s.log("password of ${u.phone} reset to $pw")
        o("password" to pw)
    }
    get("/org-admin/left-users") { admin(); o("items" to s.users.values.filter { it.tenantId == me.tenantId && it.left }.map { it.wire() }) }
    get("/org-admin/join-invites") {
        admin()
        val status = ql("status")?.toInt()
        o("items" to s.auth.invites.values.filter { it.tenantId == me.tenantId && it.kind == "join" && (status == null || it.status == status) }
            .reversed().map { it.dto(s) })
    }
    post("/org-admin/join-invites/{id}/cancel") {
        admin()
        val inv = s.auth.invites[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(9502, "这条邀请不存在")
        if (inv.status == 1) inv.status = 3
        inv.dto(s)
    }
    post("/org-admin/join-invites/{id}/resend") {
        admin()
        val inv = s.auth.invites[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(9502, "这条邀请不存在")
        inv.status = 1; inv.expireAt = now() + 7 * 24 * 3600_000L
        s.log("join invite ${inv.id} sent again to ${inv.phone}")
        inv.dto(s)
    }
    post("/org-admin/departments") {
        admin()
        val parent = s.depts[body.long("parent_id") ?: 0]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(3001, "部门不存在")
        val d = s.dept(me.tenantId, parent.id, body.need("name").trim(), s.depts.values.count { it.parentId == parent.id } + 1)
        s.orgChanged(me.tenantId)
        s.deptWire(d)
    }
    patch("/org-admin/departments/{id}") {
        admin()
        val d = s.depts[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(3001, "部门不存在")
        body.str("name")?.let { d.name = it.trim() }
        body.long("parent_id")?.let { np ->
            var x: Long? = np
            while (x != null && x != 0L) { if (x == d.id) throw ApiError(16006, "不能移到自己的下级"); x = s.depts[x]?.parentId }
            d.parentId = np
        }
        if (body.containsKey("leader_ids")) d.leaderIds = body.longs("leader_ids").toMutableList()
        s.orgChanged(me.tenantId)
        s.deptWire(d)
    }
    delete("/org-admin/departments/{id}") {
        admin()
        val d = s.depts[p("id")]?.takeIf { it.tenantId == me.tenantId } ?: throw ApiError(3001, "部门不存在")
        if (d.parentId == 0L) throw ApiError(16007, "不能删除根部门")
        if (s.depts.values.any { it.parentId == d.id } || s.tenantUsers(me.tenantId).any { d.id in it.deptIds }) throw ApiError(16008, "部门下还有成员或子部门")
        s.depts.remove(d.id)
        s.orgChanged(me.tenantId)
        null
    }

    // account tags other organizations put on this person
    get("/account/tags") {
        val a = s.accountOf(me)
        val mine = s.work.tags.filter { it.first == a.id }.map { it.second }
        o("reco" to a.reco, "account" to mine,
            "identities" to a.userIds.mapNotNull { s.users[it] }.map { u -> o("tenant_id" to u.tenantId, "tenant_name" to (s.tenants[u.tenantId]?.name ?: ""),
                "tags" to mine.filter { it.long("tenant_id") == u.tenantId }) })
    }
    delete("/account/tags") {
        val a = s.accountOf(me)
        s.work.tags.removeIf { it.first == a.id && it.second.long("tenant_id") == ql("tenant_id") && it.second.long("tag_id") == ql("tag_id") }
        null
    }
    put("/account/tags/reco") { s.accountOf(me).reco = body.bool("reco") ?: true; o("reco" to s.accountOf(me).reco) }
}
