/*
 * Wraps the auth and account HTTP endpoints on top of ImHttp and keeps AccountSessionStore in step
 * with their results. Every response that carries tokens goes through enterprise(), which builds a
 * LoginResult. Flows that start without a login (login, loginSms, signup, acceptInvite) then
 * overwrite the stored account through replaceLogin. Flows run by a user who is already signed in
 * (account invites, openPersonal, switchTo) fold the result in through mergeLogin, so identities
 * that got no new tokens keep their local sessions. The remaining calls map server DTOs to models
 * and drop unknown kinds, negative ids and duplicates on the way.
 */
package im.data.network

import im.core.model.AccountIdentities
import im.core.model.AccountIdentity
import im.core.model.AccountInvite
import im.core.model.ApiException
import im.core.model.CaptchaTicket
import im.core.model.CertRecognized
import im.core.model.Deactivation
import im.core.model.ImLog
import im.core.model.InviteCert
import im.core.model.LoginSession
import im.core.network.DeviceInfo
import im.core.protocol.ProtocolJson
import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** 认证与账号相关接口。 */
class AuthApi(
    val http: ImHttp,
    val sessions: AccountSessionStore,
    val device: DeviceInfo,
) {

    /** 接受账号邀请:POST /account/invites/{kind}/{id}/accept。
     *  provision 邀请附带证照信息,其余为空 body。 */
    suspend fun acceptAccountInvite(
        kind: String,
        inviteId: Long,
        cert: InviteCert?,
        certRequired: Boolean,
    ): LoginResult {
        // Only provision invites pass the cert and certRequired flag through withCert. Any other
        // kind, such as join, posts an empty JSON object.
        val body = if (kind == "provision") JsonObject(emptyMap()).withCert(cert, certRequired)
            else JsonObject(emptyMap())
        // This call is authenticated, unlike acceptInvite, so the caller must already hold a
        // session.
        val resp = http.post("/account/invites/$kind/$inviteId/accept", body, LoginResp.serializer(), auth = true)
        // enterprise throws NoEnterpriseException when the response has no user or an empty access
        // token. In that case the session store below is never updated.
        val result = enterprise(resp)
        // Merged rather than replaced, because the user is already logged in and the other stored
        // identities must keep their sessions.
        sessions.update { mergeLogin(it, result) }
        return result
    }

    /** 凭邀请票据接受邀请(未登录):POST /auth/invites/accept。 */
    suspend fun acceptInvite(
        ticket: String,
        inviteId: Long,
        cert: InviteCert?,
        certRequired: Boolean,
    ): LoginResult {
        // The encoded request is a JSON object. It is cast so that withCert, which is called on
        // JsonObject receivers, can add the cert fields.
        val body = (ProtocolJson.encodeToJsonElement(
            InviteAcceptReq.serializer(),
            InviteAcceptReq(inviteId, ticket, device.deviceId, device.osVersion, device.deviceModel),
        ) as JsonObject).withCert(cert, certRequired)
        val resp = http.post("/auth/invites/accept", body, LoginResp.serializer(), auth = false)
        val result = enterprise(resp)
        // This flow is unauthenticated, so any previously stored account is discarded and rebuilt
        // from this result alone.
        sessions.update { replaceLogin(result) }
        return result
    }

    /** 开通个人身份:POST /account/personal。 */
    suspend fun openPersonal(name: String, agreeVersion: Int): LoginResult {
        val body = buildJsonObject {
            put("name", name)
            put("agree_version", agreeVersion)
        }
        // The name and agree_version are sent as given. The response is handled like a login, so
        // it can carry new tokens and an identity list.
        val resp = http.post("/account/personal", body, LoginResp.serializer(), auth = true)
        val result = enterprise(resp)
        sessions.update { mergeLogin(it, result) }
        return result
    }

    /** 切换身份:POST /auth/switch。 */
    suspend fun switchTo(userId: Long): LoginResult {
        // The response is treated like a login. The new identity's session becomes current while
        // the other identities are merged.
        val body = buildJsonObject { put("user_id", userId) }
        val resp = http.post("/auth/switch", body, LoginResp.serializer(), auth = true)
        val result = enterprise(resp)
        sessions.update { mergeLogin(it, result) }
        return result
    }

    /** 用本地保存的令牌刷新指定身份的会话。 */
    @Throws(ApiException::class, IOException::class)
    suspend fun refreshStored(userId: Long): StoredSession {
        // Takes the seed from the cached account only. If the cache is empty or holds no identity
        // for userId, this throws ApiException 2002 before any network call.
        val seed = sessions.cached?.identity(userId)?.session
            ?: throw ApiException(2002, "no local token")
        val fresh = http.refreshOther(seed)
        // The refresh token is captured so the update matches identities by token, not by userId.
        // If another refresh rotated that identity's token in the meantime, its newer session is
        // not overwritten with this result.
        val expectedRefreshToken = seed.refreshToken
        var rotated = false
        // When the store holds no account, current is null and the update keeps it null. The fresh
        // session is still returned.
        sessions.update { current ->
            // 只替换仍持有旧刷新令牌的会话
            current?.copy(
                identities = current.identities.map { si ->
                    if (si.session.refreshToken == expectedRefreshToken) {
                        rotated = true
                        si.copy(session = fresh)
                    } else si
                },
            )
        }
        return fresh
    }

    /** 登录设备列表:GET /auth/sessions。 */
    suspend fun sessionList(): LoginSessionList {
        // The query map is empty. A missing phoneMute in the response is read as false.
        val resp = http.get("/auth/sessions", SessionsResp.serializer(), emptyMap())
        return LoginSessionList(
            ArrayList(resp.items.map {
                LoginSession(
                    sessionId = it.sessionId, deviceType = it.deviceType, deviceModel = it.deviceModel,
                    osVersion = it.osVersion, appVersion = it.appVersion, loginAt = it.loginAt,
                    loginIp = it.loginIp, current = it.current, online = it.online,
                    identities = it.identities, autoLogin = it.autoLogin,
                )
            }),
            resp.phoneMute ?: false,
        )
    }

    /** 登录设备列表(仅条目);完整信息见 [sessionList]。 */
    suspend fun sessions(): List<LoginSession> = sessionList().items

    /** 踢下线:DELETE /auth/sessions/{id},二次验证时带 X-Verify-Id。 */
    suspend fun removeSession(id: Long, verifyId: String? = null) {
        // The X-Verify-Id header is added only when a verification id was obtained. Otherwise the
        // DELETE is sent with no extra headers.
        val headers = if (verifyId != null) mapOf("X-Verify-Id" to verifyId) else emptyMap()
        http.authed("DELETE", "/auth/sessions/$id", null, extraHeaders = headers)
    }

    /** 网页扫码登录识别:POST /auth/qr/scan。 */
    suspend fun scanLoginQr(code: String): QrLoginDevice {
        // This returns the device described by the scanned code. Nothing is confirmed until
        // confirmLoginQr is called with the same code.
        val body = buildJsonObject { put("code", code) }
        return http.post("/auth/qr/scan", body, QrLoginDevice.serializer(), auth = true)
    }

    /** 待确认的网页扫码登录:GET /auth/qr/pending(无则为 null)。 */
    suspend fun pendingLoginQr(): QrLoginPending? =
        http.get("/auth/qr/pending", QrLoginPendingResp.serializer(), emptyMap()).item
            ?.takeIf { it.code.isNotEmpty() }

    /** 确认网页扫码登录:POST /auth/qr/confirm,autoLogin 表示是否允许自动登录。 */
    suspend fun confirmLoginQr(code: String, autoLogin: Boolean) {
        val body = buildJsonObject {
            put("code", code)
            put("auto_login", autoLogin)
        }
        // No response body is expected. Failures surface only through whatever postNoContent
        // throws.
        http.postNoContent("/auth/qr/confirm", body)
    }

    /** 取消网页扫码登录:POST /auth/qr/cancel。 */
    suspend fun cancelLoginQr(code: String) {
        val body = buildJsonObject { put("code", code) }
        http.postNoContent("/auth/qr/cancel", body)
    }

    /** 注销账号:POST /account/deactivate。
     *  scope=personal / account;verifyId 非空时一并上送。返回服务端给出的注销时间。 */
    suspend fun deactivate(code: String, scope: String, verifyId: String? = null): Long {
        val body = buildJsonObject {
            put("code", code)
            put("scope", scope)
            // When verifyId is null the verify_id key is left out of the body entirely, rather
            // than sent as JSON null.
            if (verifyId != null) put("verify_id", verifyId)
        }
        // Only the at field of the response is returned to the caller.
        return http.post("/account/deactivate", body, DeactivateResp.serializer(), auth = true).at
    }

    /** 注销短信码:POST /account/deactivate/code,返回重发等待秒数。 */
    suspend fun sendDeactivateCode(): Int =
        http.post("/account/deactivate/code", null, SmsCodeResp.serializer(), auth = true).retryAfter

    /** 改密短信码:POST /auth/password/code,返回重发等待秒数。 */
    suspend fun sendPasswordCode(): Int =
        http.post("/auth/password/code", null, SmsCodeResp.serializer(), auth = true).retryAfter

    /** 短信验证码改密:PUT /auth/password/sms,成功后用新令牌替换当前会话。 */
    suspend fun changePasswordBySms(code: String, newPassword: String) {
        // Requires a loaded session and throws ApiException 2002 before any request when nobody is
        // logged in.
        val session = sessions.load() ?: throw ApiException(2002, "not logged in")
        val body = buildJsonObject {
            put("code", code)
            put("new_password", newPassword)
        }
        val pair = http.put("/auth/password/sms", body, TokenPair.serializer())
        // The new token pair is bound to the userId of the session that was loaded before the
        // request.
        val next = http.sessionFrom(session.userId, pair)
        var replaced = false
        // When no account is stored, the update leaves it null, so the new tokens are not
        // persisted.
        sessions.update { current ->
            replaced = current != null
            current?.withSession(next)
        }
    }

    /** 凭邀请票据识别证照:POST /auth/invites/cert/recognize(无需登录)。
     *  返回识别出的字段;kind 仅接受 1/2,否则沿用请求值。 */
    suspend fun inviteCertRecognize(
        ticket: String,
        inviteId: Long,
        kind: Int,
        fileKey: String,
    ): CertRecognized {
        val body = buildJsonObject {
            put("invite_ticket", ticket)
            put("invite_id", inviteId)
            put("kind", kind)
            put("file_key", fileKey)
        }
        val dto = http.post(
            "/auth/invites/cert/recognize", body,
            CertRecognizedDto.serializer(), auth = false,
        )
        // The server's kind is trusted only when it is 1 or 2. For example, a response kind of 0
        // on a request with kind 2 yields 2.
        return CertRecognized(
            kind = dto.kind.takeIf { it == 1 || it == 2 } ?: kind,
            legalPerson = dto.legalPerson,
            idNo = dto.idNo,
            name = dto.name,
            creditCode = dto.creditCode,
        )
    }

    /** 已登录账号识别证照:POST /account/invites/provision/{id}/cert/recognize。 */
    suspend fun recognizeAccountInviteCert(
        inviteId: Long,
        kind: Int,
        fileKey: String,
    ): CertRecognized {
        val path = "/account/invites/provision/$inviteId/cert/recognize"
        val body = buildJsonObject {
            put("kind", kind)
            put("file_key", fileKey)
        }
        // Same mapping as inviteCertRecognize, but authenticated and addressed by invite id in the
        // path instead of a ticket.
        val dto = http.post(path, body, CertRecognizedDto.serializer(), auth = true)
        return CertRecognized(
            kind = dto.kind.takeIf { it == 1 || it == 2 } ?: kind,
            legalPerson = dto.legalPerson, idNo = dto.idNo,
            name = dto.name, creditCode = dto.creditCode,
        )
    }

    /** 短信验证码登录:POST /auth/login/sms。 */
    suspend fun loginSms(phone: String, code: String): LoginResult {
        val body = ProtocolJson.encodeToJsonElement(
            SmsLoginReq.serializer(),
            SmsLoginReq(phone, code, device.deviceId, device.osVersion, device.deviceModel),
        )
        val resp = http.post("/auth/login/sms", body, LoginResp.serializer(), auth = false)
        val result = enterprise(resp)
        sessions.update { replaceLogin(result) }
        return result
    }

    /** 手机注册:POST /auth/signup。password 为空时不上送。 */
    suspend fun signup(phone: String, code: String, password: String?, infoShareMode: Int): LoginResult {
        // An empty password is turned into null, so "" and null are handled the same way.
        val body = ProtocolJson.encodeToJsonElement(
            SignupReq.serializer(),
            SignupReq(phone, code, password?.takeIf { it.isNotEmpty() }, infoShareMode, device.deviceId, device.osVersion, device.deviceModel),
        )
        val resp = http.post("/auth/signup", body, LoginResp.serializer(), auth = false)
        val result = enterprise(resp)
        sessions.update { replaceLogin(result) }
        return result
    }

    /** 发送短信验证码:POST /auth/sms-code,ticket 非空时附带人机验证票据。
     *  返回重发等待秒数。 */
    suspend fun sendSmsCode(phone: String, ticket: CaptchaTicket? = null): Int {
        val deviceId = device.deviceId
        val body = buildJsonObject {
            put("phone", phone); put("device_id", deviceId)
            // The captcha object is nested in the body only when a ticket exists. Otherwise only
            // phone and device_id are sent.
            if (ticket != null) putJsonObject("captcha") {
                put("ticket", ticket.ticket); put("randstr", ticket.randstr)
            }
        }
        val resp = http.post("/auth/sms-code", body, SmsCodeResp.serializer(), auth = false)
        return resp.retryAfter
    }

    /** 登录页公开配置:/auth/config。 */
    suspend fun config(): AuthConfig {
        // getPublic is used here, so this config can be fetched before any login.
        val dto = http.getPublic("/auth/config", AuthConfigDto.serializer())
        // The comparisons are exact, so signup "ON" becomes "off". Base URLs that fail
        // ImLog.validBase are dropped, and the sign URL list is deduplicated while keeping its
        // first-seen order.
        return AuthConfig(
            // 只认 "on" / "allowlist",其余一律视为 "off"
            signup = dto.signup.takeIf { it == "on" || it == "allowlist" } ?: "off",
            // 仅 tencent 验证码生效;为空表示无需人机验证
            captchaAppId = dto.captcha?.takeIf { it.provider == "tencent" }?.appId.orEmpty(),
            fileBaseUrl = dto.fileBaseUrl.takeIf(ImLog::validBase).orEmpty(),
            fileSignBaseUrls = dto.fileSignBaseUrls.filter(ImLog::validBase).distinct(),
        )
    }

    /** 账号下的全部身份:GET /account/identities,含待处理邀请数、注销状态与账号信息。 */
    suspend fun accountIdentities(): AccountIdentities {
        val dto = http.get("/account/identities", AccountIdentitiesDto.serializer(), emptyMap())
        // Entries without a user are skipped, and for repeated userIds only the first is kept.
        // Unread is forced to 0 when the identity is not usable or the count is negative. A
        // negative invite count and a negative or missing accountId both become 0.
        return AccountIdentities(
            items = dto.items.mapNotNull { e ->
                e.user?.toModel()?.let { AccountIdentity(
                    user = it,
                    tenantName = e.tenantName,
                    tenantKind = e.tenantKind,
                    usable = e.usable,
                    unread = if (e.usable && e.unread >= 0) e.unread else 0L,
                    tenantNo = e.tenantNo,
                ) }
            }.distinctBy { it.user.userId },
            invites = dto.invites.coerceAtLeast(0),
            // 仅接受已知的 scope(personal/account)且 at>0
            deactivation = dto.deactivation
                ?.takeIf { it.at > 0 && (it.scope == "personal"
                    || it.scope == "account") }
                ?.let { Deactivation(it.scope, it.at) },
            accountId = dto.account?.accountId?.takeIf { it >= 0 } ?: 0L,
            accountPhone = dto.account?.phone.orEmpty(),
        )
    }

    /** 账号收到的邀请:GET /account/invites,只保留 join / provision,按 (kind, id) 去重。 */
    suspend fun accountInvites(): List<AccountInvite> =
        http.get("/account/invites", Items.serializer(AccountInviteDto.serializer()), emptyMap())
            .items.filter { it.inviteId > 0 && (it.kind == "join" || it.kind == "provision") }
            .distinctBy { it.kind to it.inviteId }
            .map { AccountInvite(
                kind = it.kind,
                id = it.inviteId,
                tenantName = it.tenantName,
                tenantKind = it.tenantKind,
                inviterName = it.inviterName,
                inviterAppName = it.inviterAppName,
                // 名称为空时用管理员名
                name = it.name.ifEmpty { it.adminName },
                certRequired = it.kind == "provision" && it.certRequired,
                expireAt = it.expireAt,
                createdAt = it.createdAt,
            ) }

    /** 设置最后使用的身份:PUT /account/last-identity。 */
    suspend fun setLastIdentity(userId: Long) {
        val body = buildJsonObject { put("user_id", userId) }
        // The response is parsed as a generic JsonElement and ignored.
        http.put("/account/last-identity", body, JsonElement.serializer())
    }

    /** 退出登录:POST /auth/logout,撤销本机当前会话的令牌。 */
    suspend fun logout() {
        http.postNoContent("/auth/logout", JsonObject(emptyMap()))
    }

    /** 登录:POST /auth/login。 */
    suspend fun login(phone: String, code: String): LoginResult {
        // The device id, OS version and model from DeviceInfo go with every unauthenticated
        // login-type request.
        val body = ProtocolJson.encodeToJsonElement(
            LoginReq.serializer(),
            LoginReq(phone, code, device.deviceId, device.osVersion, device.deviceModel),
        )
        val resp = http.post("/auth/login", body, LoginResp.serializer(), auth = false)
        val result = enterprise(resp)
        sessions.update { replaceLogin(result) }
        return result
    }

    /** 登录响应 → LoginResult(会话 + 身份列表)。
     *  无用户或无访问令牌时抛 NoEnterpriseException("no enterprise identity")。 */
    fun enterprise(resp: LoginResp): LoginResult {
        // A user object alone is not enough: with an empty access token the user is discarded and
        // the call throws.
        val user = resp.user?.takeIf { resp.accessToken.isNotEmpty() }
            ?: throw NoEnterpriseException("no enterprise identity")
        val userId = user.userId
        // The top-level token pair becomes the session of the logged-in user.
        val session = http.sessionFrom(
            userId, TokenPair(resp.accessToken, resp.expiresIn, resp.refreshToken, resp.refreshExpiresIn),
        )
        // Identity entries without a user are dropped, and duplicate userIds keep only their first
        // entry.
        val listed = resp.identities.mapNotNull { e ->
            val u = e.user ?: return@mapNotNull null
            IdentityEntry(
                u.userId, e.tenantName, e.tenantKind, u.name, u.avatar,
                // 身份自带令牌对时单独建会话;没有时当前身份沿用本次会话
                session = when {
                    // Both tokens must be non-empty. An entry with an access token but an empty
                    // refresh token falls through to the next branches.
                    e.accessToken.isNotEmpty() && e.refreshToken.isNotEmpty() -> http.sessionFrom(
                        u.userId,
                        TokenPair(e.accessToken, e.expiresIn, e.refreshToken, e.refreshExpiresIn),
                    )
                    // For the current user this branch always yields a session, so its entry never
                    // has a null session. Other identities without tokens get null, which
                    // mergeLogin fills from local storage and replaceLogin drops.
                    u.userId == userId -> session
                    else -> null
                },
                tenantNo = e.tenantNo,
            )
        }.distinctBy { it.userId }

        // 列表中缺少当前身份时补在最前;listed 标记服务端是否下发了身份列表
        return LoginResult(
            session = session,
            user = user,
            identities = if (listed.any { it.userId == userId }) listed else listOf(
                IdentityEntry(
                    userId, resp.tenantName, user.tenantKind, user.name, user.avatar, session,
                    tenantNo = resp.tenantNo,
                ),
            ) + listed,
            listed = resp.identities.isNotEmpty(),
            deactivateCancelled = resp.deactivateCancelled,
            accountId = resp.account?.accountId?.takeIf { it >= 0 } ?: 0L,
            accountPhone = resp.account?.phone.orEmpty(),
        )
    }

    /** 把登录结果合并进本地账号:下发了身份列表时据此重建身份(无会话的沿用本地会话),
     *  再写入当前会话与账号信息,并刷新当前身份的展示字段。 */
    private fun mergeLogin(current: StoredAccount?, result: LoginResult): StoredAccount {
        // With nothing stored yet, the merge starts from a single-identity account built from the
        // new session.
        var account = current ?: StoredAccount.single(result.session)
        val identities = result.identities
        // When listed is false, the server sent no identity list. The existing stored identities
        // are then kept, and only the current session and account fields change below.
        if (result.listed && identities.isNotEmpty()) {
            val base = account
            account = account.copy(identities = identities.mapNotNull { e ->
                val session = e.session ?: base.identity(e.userId)?.session ?: return@mapNotNull null
                StoredIdentity(session, e.tenantName, e.tenantKind, e.name, e.avatar, e.tenantNo)
            })
        }
        // The current session and account info are applied after the rebuild, so they win over
        // anything carried over from local storage.
        var next = account.withSession(result.session).withAccount(result.accountId, result.accountPhone)
        // For results built by enterprise this entry exists, because the current user is prepended
        // whenever the server list omits it.
        val entry = identities.firstOrNull { it.userId == result.user.userId }
        if (entry != null) {
            next = next.copy(identities = next.identities.map { si ->
                if (si.session.userId == entry.userId) si.copy(
                    tenantName = entry.tenantName, tenantKind = entry.tenantKind,
                    name = entry.name, avatar = entry.avatar, tenantNo = entry.tenantNo,
                ) else si
            })
        }
        return next
    }

    /** 用登录结果整体替换本地账号:只保留带会话的身份,缺少当前身份时补一条空信息的占位。 */
    private fun replaceLogin(result: LoginResult): StoredAccount {
        // The stored account is built only from this result; nothing from any earlier account
        // survives.
        val userId = result.user.userId
        // Only identities with a session can be stored. Deduplication by userId keeps the first
        // entry.
        val stored = result.identities
            .filter { it.session != null }
            .map { e -> StoredIdentity(e.session!!, e.tenantName, e.tenantKind, e.name, e.avatar, e.tenantNo) }
            .distinctBy { it.session.userId }
        // The placeholder uses tenantKind 1 and empty strings. For results from enterprise it is
        // not needed, since the current user always carries a session.
        val identities = if (stored.any { it.session.userId == userId }) stored
            else listOf(StoredIdentity(result.session, "", 1, "", "", "")) + stored
        // A negative accountId is stored as 0.
        return StoredAccount(
            currentUserId = userId,
            accountId = if (result.accountId >= 0L) result.accountId else 0L,
            phone = result.accountPhone,
            identities = identities,
        )
    }
}

/** Adds the invite certificate and its review flag to the body; without a certificate the body is returned unchanged. */
internal fun JsonObject.withCert(cert: InviteCert?, def: Boolean): JsonObject =
    cert?.let {
        // Map plus lets these entries replace any existing "cert" or "cert_review" keys.
        JsonObject(this + mapOf(
            "cert" to buildJsonObject {
                put("kind", it.kind)
                put("file_keys", JsonArray(it.fileKeys.map { k -> JsonPrimitive(k) }))
                put("name", it.name)
                put("credit_code", it.creditCode)
                put("legal_person", it.legalPerson)
                put("id_no", it.idNo)
            },
            "cert_review" to JsonPrimitive(def),
        ))
    } ?: this
