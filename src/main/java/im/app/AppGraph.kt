/*
 * Wires the app's shared services and runs the account lifecycle: restoring a stored session at
 * startup, logging in, adding another account, switching between identities of one account or
 * between stored accounts, and ending sessions. The current login record sits in sessions, whose
 * cached value, persistence and _state flow are updated together inside synchronized(sessions);
 * other saved accounts sit in others, and a record moves between the two as it becomes current or
 * is set aside. Each active identity gets one AccountSession published through auth, moving
 * LoggedIn → Switching → LoggedIn or LoggedOut, with the old session closed before startAccount
 * opens the next. Switches and account additions run in appScope under switchMutex, so only one
 * runs at a time and a cancelled caller does not leave one half done. Until privacy consent is
 * recorded, init neither restores a session nor calls the network.
 */
/*
 * Holds the app-wide login state as a StateFlow and reacts to session-invalid events. Each event
 * maps its code to an identity loss, then refreshes identity, drops identity or ends the session,
 * depending on whether the event's user is the logged-in account. At startup it deletes a leftover
 * "platform" preferences file. It can also prune verification key files and AndroidKeyStore
 * entries whose owner id belongs to no account on the device.
 */
package im.app

import android.content.SharedPreferences
import android.os.Build
import im.app.migrate.MigrateController
import im.app.media.AudioPlayer
import im.app.media.MediaFiles
import im.app.media.VideoCache
import im.app.push.VendorPush
import im.app.ui.components.Toasts
import im.app.update.AppUpdater
import im.app.verify.VerifyKeyStore
import im.core.model.AccountIdentities
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.InviteCert
import im.core.network.DeviceInfo
import im.core.presentation.CardUi
import im.core.presentation.Deactivations
import im.core.presentation.IdentityLoss
import im.core.presentation.Identities
import im.core.presentation.OrgTree
import im.core.presentation.VerifyWho
import im.core.sync.FileSigner
import im.data.network.AccountPersistence
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.AuthConfig
import im.data.network.ImHttp
import im.data.network.LoginResult
import im.data.network.MemoryAccountPersistence
import im.data.network.ServerConfig
import im.data.network.StoredAccount
import im.data.room.LocalDbFiles
import im.data.room.dropUndecryptable
import im.data.room.LocalDbKey
import im.data.room.RoomImDatabase.Companion.Rebuilt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** 未捕获的协程异常只记日志，不让进程崩 */
internal fun loggingExceptionHandler(tag: String) = CoroutineExceptionHandler { _, e ->
    ImLog.sink.log('E', tag, "uncaught: ${e.message}", e)
}

/** App 级单例，持账号列表；当前身份一份 [AccountSession] */
class AppGraph(val context: ImApplication) {
    /**
     * States published through auth; Switching is shown while one session is closed and the next
     * has not started, using switchingText as the label.
     */
    sealed interface AuthState {
        data object LoggedOut : AuthState
        data object Switching : AuthState
        data class LoggedIn(val account: AccountSession) : AuthState
    }

    /**
     * Refusal to start adding an account; its message is the user-facing reason thrown by
     * startAddAccount.
     */
    class AccountSwitchException(message: String) : Exception(message)

    /**
     * Thrown by the switch paths when a call or meeting is active; acceptAccountInvite and
     * openPersonalIdentity turn it into a toast instead of failing.
     */
    class SwitchBlockedException(message: String? = null) : Exception(message)

    companion object {
        /** 身份 token 已彻底失效的错误码，遇到就把该身份从本机记录里去掉 */
        val IDENTITY_TOKEN_DEAD: Set<Int> = setOf(2002, 2003, 2010)

        /** What the user is told when the server ends a session with [code]. */
        fun noticeFor(code: Int, error: ApiException?): String = when (code) {
            2003 -> Identities.lostNotice(IdentityLoss.LEFT, "")
            2010 -> Identities.lostNotice(IdentityLoss.TENANT_DISABLED, "")
            else -> error?.message?.takeIf { it.isNotBlank() } ?: "登录已失效，请重新登录"
        }
    }

    /**
     * Holds the running identity-list refresh: its user field is the Job and its auth field the
     * session it was started for, compared in requestIdentityRefresh.
     */
    @Volatile var identityRefresh: Pair<AccountSession, Job>? = null
    @Volatile var identityTicker: Job? = null
    /**
     * Logout launched by onSessionInvalid; login entry points join it first so it cannot end a
     * session created after it.
     */
    @Volatile internal var pendingLogout: Job? = null

    /** App 级协程作用域 */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + loggingExceptionHandler("AppGraph"))
    /**
     * Shared by ImHttp, OtherAccounts and the throwaway clients built for revoking and adding
     * accounts.
     */
    val server = ServerConfig()
    internal val prefs = context.getSharedPreferences("im", 0)

    /** deviceId 首次生成后落盘，跨重启复用；不是 IMEI 之类敏感标识 */
    val device: DeviceInfo = run {
        // Read once per process; a missing value is replaced by a random UUID saved with apply(),
        // so the id stays the same across restarts.
        val deviceId = prefs.getString("device_id", null) ?: run {
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", fresh).apply()
            fresh
        }
        val os = "Android " + Build.VERSION.RELEASE
        val maker = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        // 型号里已带厂商名时不再重复拼
        val name = when {
            model.isEmpty() -> maker
            maker.isEmpty() || model.startsWith(maker, ignoreCase = true) -> model
            else -> "$maker $model"
        }
        DeviceInfo(deviceId, os, name)
    }

    // === 登录态 ===
    val sessions = AccountSessionStore(PrefsAccountPersistence(context.getSharedPreferences("session", 0)))

    /**
     * One client shared by http, media, others and the updater, so they share its connection pool
     * and these timeouts.
     */
    internal val okHttp = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    /** 当前账号的 HTTP 客户端 */
    val http = ImHttp(okHttp, server, device, sessions)
    /**
     * The signer lambda is evaluated per download, so media always signs with the current
     * session's file signer.
     */
    val media = MediaFiles(context, okHttp) { fileSigner() }
    internal val audioPlayer = AudioPlayer(context)
    val authApi: AuthApi = AuthApi(http, sessions, device)
    /**
     * Saved accounts that are not current; the header lambda gives it the current token the same
     * way as media.
     */
    internal val others = OtherAccounts(prefs, okHttp, server, device) { http.authHeader() }
    /** The accounts on this device for the switch page: the current one first, then the saved ones by last use. */
    val accountRows: StateFlow<List<im.core.presentation.DeviceAccountRow>> by lazy {
        kotlinx.coroutines.flow.combine(sessions.state, others.accounts, others.unread) { current, saved, unread ->
            val mine = current?.let { a ->
                val id = a.identity(a.currentUserId) ?: a.identities.firstOrNull()
                im.core.presentation.DeviceAccountRow(a.accountId, id?.name ?: "", a.phone, id?.avatar ?: "", a.currentUserId, true, false, null)
            }
            listOfNotNull(mine) + saved.items.filter { it.accountId != current?.accountId }.sortedByDescending { it.usedAt }.map {
                im.core.presentation.DeviceAccountRow(it.accountId, it.name, it.phone, it.avatar, it.stored?.currentUserId ?: 0L, false, it.stored == null,
                    unread[it.accountId]?.takeIf { n -> n > 0L }?.let { n -> if (n > 99L) "99+条未读" else "${n}条未读" })
            }
        }.stateIn(appScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, emptyList())
    }
    val verifyApi = AppApi(http, 25)
    /**
     * Label for AuthState.Switching; swapTo and replaceAccount set it before switching.
     */
    val switchingText = MutableStateFlow("正在切换身份…")
    /**
     * True only between startAddAccount and the next startAccount; loginWith reads it to log in to
     * a second account without replacing the current one.
     */
    val addingAccount = MutableStateFlow(false)
    /**
     * Defaults to true; registerPush reads it to decide whether other saved accounts are
     * registered or unregistered for push.
     */
    val pushOtherAccounts = MutableStateFlow(prefs.getBoolean("push_other_accounts", true))
    val updater = AppUpdater(context, okHttp, appScope)

    // 服务器地址的短哈希，按服务器区分本地存的文件地址和库名
    internal val serverHash = MessageDigest.getInstance("SHA-1")
        .digest("https://im.example/api/v1".toByteArray()).take(4).joinToString("") { "%02x".format(it) }
    /**
     * Loaded per server through the serverHash key suffix; values that fail ImLog.validBase are
     * dropped.
     */
    @Volatile var fileBaseUrl: String? = prefs.getString("file_base_url_$serverHash", null)?.takeIf(ImLog::validBase)
    /**
     * Stored as one newline-joined string, the same format authConfig writes.
     */
    @Volatile var fileSignBaseUrls: List<String> = (prefs.getString("file_sign_base_urls_$serverHash", null) ?: "")
        .split('\n').filter(ImLog::validBase)

    /**
     * Lazy, so the verification key store is only built when dropGoneVerifyKeys first runs.
     */
    internal val verifyKeys by lazy { VerifyKeyStore(context, serverHash) }

    // 本地库主密钥
    private val dbKeys = LocalDbKeyStore(context)

    /** Moving chat history to or from another phone over the LAN. */
    val migrate by lazy { MigrateController(context, this) }

    /**
     * Written only here; the UI reads the read-only auth view.
     */
    internal val _auth = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    /** 当前登录态的只读视图 */
    val auth: StateFlow<AuthState> = _auth.asStateFlow()

    /**
     * Set outside this file when the local database is found broken; rebuildLocalDb does nothing
     * while it is null, and startAccount clears it.
     */
    val dbCorrupt = MutableStateFlow<Rebuilt?>(null)

    /** 本地库重建后给用户的说明，见 [startAccount] */
    val dbRebuiltNotice = MutableStateFlow<String?>(null)

    /** 登出说明 */
    val logoutNotice = MutableStateFlow<String?>(null)

    /** 隐私政策是否已同意（版本 8 及以上） */
    internal val _privacyAgreed = MutableStateFlow(run {
        // Consent lives in a separate "privacy" preferences file.
        val ps = context.getSharedPreferences("privacy", 0)
        ps.getInt("agreed_version", 0) >= 8
    })
    val privacyAgreed: StateFlow<Boolean> = _privacyAgreed.asStateFlow()

    /**
     * Last identity list from the server; null means unknown, and every switch or session end
     * resets it so stale entries are never shown.
     */
    val identityList = MutableStateFlow<AccountIdentities?>(null)
    /**
     * Serialises switchIdentity, switchToUser and the add-account path in loginWith so two
     * switches never close and open sessions at the same time.
     */
    internal val switchMutex = Mutex()

    /**
     * Ordering: onSessionInvalid is hooked before restoreSession, so a rejection during the first
     * requests already routes to endSession.
     */
    init {
        // 会话失效：结束当前会话，登出任务记下来给下次登录先等完
        http.onSessionInvalid = { inv ->
            // Each event is handled in its own launch, so a slow handler does not hold up the
            // next event.
            pendingLogout = appScope.launch {
                // 2003：已离开；2010：租户已停用；其余错误码按结束会话处理
                val loss = when (inv.code) {
                    2003 -> IdentityLoss.LEFT
                    2010 -> IdentityLoss.TENANT_DISABLED
                    else -> null
                }
                // Events that arrive while logged out or switching are ignored.
                val account = (auth.value as? AuthState.LoggedIn)?.account ?: return@launch
                when {
                    // A different user id leads to a refresh instead of acting on the current
                    // account, even for codes 2003 or 2010.
                    account.userId != inv.userId -> requestIdentityRefresh()
                    loss != null -> loseIdentity(account, loss)
                    else -> endSession(noticeFor(inv.code, inv.error), account)
                }
            }
        }
        // At startup a leftover "platform" preferences file is deleted.
        appScope.launch {
            if (File(context.applicationInfo.dataDir, "shared_prefs/platform.xml").exists()) {
                context.deleteSharedPreferences("platform")
            }
        }
        // 隐私未同意不恢复会话、不发网络
        if (_privacyAgreed.value) {
            // Promotes a saved account when there is no current record, then opens the session on
            // the calling thread.
            restoreSession()
            appScope.launch { authConfig() } // 刷新文件地址
        }
        // 旧本地库迁移在后台做；runs once per start on Dispatchers.IO so startup does not wait
        // for it.
        appScope.launch(Dispatchers.IO) { LocalDbFiles.dropUndecryptable(this@AppGraph) }
    }

    /**
     * Makes sure userId holds a usable access token, refreshing or switching on the server as
     * needed; allowSwitch decides whether falling back to authApi.switchTo is permitted.
     */
    internal suspend fun ensureToken(userId: Long, allowSwitch: Boolean) {
        val session = sessions.cached?.identity(userId)?.session
        // 还有一分钟以上有效期就不刷新
        if (session != null && session.accessExpiresAt - System.currentTimeMillis() > 60000L) return
        if (session != null) {
            try {
                authApi.refreshStored(userId)
                return
            } catch (e: ApiException) {
                // Codes in IDENTITY_TOKEN_DEAD remove the identity from the stored record; the
                // write is skipped when without() returns an equal record.
                if (e.code in IDENTITY_TOKEN_DEAD) {
                    sessions.update { cached -> cached?.without(userId) }
                }
                // Only 2002 with allowSwitch falls through to switchTo; every other failure
                // reaches the caller.
                if (e.code != 2002 || !allowSwitch) throw e
            }
        }
        // Reached with no local session for userId; without permission to switch, it fails with
        // the same code as a dead token.
        if (!allowSwitch) throw ApiException(2002, "no local token")
        authApi.switchTo(userId)
    }

    /**
     * Marks the live session's queued messages as failed; cancellation is rethrown, other errors
     * are only logged so the refresh loop keeps going.
     */
    internal suspend fun failPendingOf(session: AccountSession) {
        try {
            session.client.sendQueue.failAllPending()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "AppGraph", "mark pending failed on account disabled", e)
        }
    }

    /**
     * Same as failPendingOf for an identity with no open session: the database is opened on IO
     * with that identity's derived key; a null or zero count is not logged.
     */
    internal suspend fun failPendingStored(userId: Long) {
        val n: Int? = withContext(Dispatchers.IO) {
            markPendingFailed(userId)
        }
        if (n != null && n > 0) {
            ImLog.sink.log('I', "AppGraph", "identity $userId disabled: $n pending message(s) marked failed", null)
        }
    }

    /**
     * Used when an account is added during a call or meeting, so the current session must stay
     * open.
     */
    internal fun keepAddedWithoutSwitching(stored: StoredAccount, isCurrent: Boolean) {
        // Re-adding the current account only replaces its tokens in the durable record.
        if (isCurrent) {
            sessions.updateDurably { stored }
            ImLog.sink.log('I', "AppGraph", "added account is the current one, tokens replaced during a call", null)
            return
        }
        others.update { it.park(System.currentTimeMillis(), stored) }
        ImLog.sink.log('I', "AppGraph", "account added without switching (in a call or meeting): ${stored.accountId}", null)
        Toasts.show("已添加，通话或会议结束后可在「切换账号」里切过去")
        // The new account's id must be included in push registration.
        reregisterPush()
    }

    /**
     * Opens the current identity of the stored record, or the first identity if the current one is
     * gone; with no identity at all the state becomes LoggedOut. Must run on the main thread, as
     * its callers do.
     */
    internal fun openSelected(message: String?) {
        val cached = sessions.cached
        val identity = cached?.identity(cached.currentUserId) ?: cached?.identities?.firstOrNull()
        if (identity == null) {
            _auth.value = AuthState.LoggedOut
            return
        }
        // Stores the fallback choice as current so the next restore opens the same identity.
        if (cached == null || identity.session.userId != cached.currentUserId) {
            sessions.update { old -> old?.select(identity.session.userId) }
        }
        try {
            startAccount(newAccount(identity.session.userId))
        } catch (e: LocalDbKeyUnavailableException) {
            _auth.value = AuthState.LoggedOut
            logoutNotice.value = "本机数据暂时打不开，请稍后重试"
            return
        }
        if (message != null) Toasts.show(message)
        // The session starts before the token is checked, so a stale token is refreshed in the
        // background instead of delaying the UI.
        appScope.launch { ensureToken(identity.session.userId, true) }
        requestIdentityRefresh()
    }

    /**
     * Replaces the whole account record with account; keepCurrent saves the outgoing record into
     * others so it can be switched back later.
     */
    internal suspend fun replaceAccount(session: AccountSession, account: StoredAccount, keepCurrent: Boolean) {
        switchingText.value = "正在切换账号…"
        _auth.value = AuthState.Switching
        // NonCancellable so the old session always finishes closing even if the calling coroutine
        // is cancelled midway.
        withContext(NonCancellable) { session.close() }
        val cached = sessions.cached
        if (keepCurrent && cached != null) others.update { it.park(System.currentTimeMillis(), cached) }
        // Written durably before the old record is dropped from memory, so a crash cannot lose
        // both records.
        sessions.updateDurably { account }
        // The new current account must not also appear among saved accounts, or it would be listed
        // twice.
        if (account.accountId > 0L) others.update { it.without(account.accountId) }
        identityList.value = null
        clearSubAppWebData()
        withContext(Dispatchers.Main) { openSelected(null) }
    }

    /**
     * Revokes a record's tokens on the server without touching the current login: the calls run
     * against a store held only in memory, capped at 3000 ms; failures are logged and cancellation
     * is rethrown.
     */
    internal suspend fun revokeQuietly(account: StoredAccount, label: String) {
        try {
            withTimeoutOrNull(3000L) {
                val store = AccountSessionStore(MemoryAccountPersistence(account))
                AuthApi(ImHttp(okHttp, server, device, store), store, device).logout()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "AppGraph", "revoke $label failed: ${e.message}", null)
        }
    }

    /**
     * Switches to another identity within the same account: close the old session, select userId
     * in the record, then open the new session on the main thread.
     */
    internal suspend fun swapTo(session: AccountSession, userId: Long, message: String?) {
        switchingText.value = "正在切换身份…"
        _auth.value = AuthState.Switching
        withContext(NonCancellable) { session.close() }
        sessions.update { old -> old?.select(userId) }
        val opened = withContext(Dispatchers.Main) {
            try {
                startAccount(newAccount(userId))
                true
            } catch (e: LocalDbKeyUnavailableException) {
                _auth.value = AuthState.LoggedOut
                logoutNotice.value = "本机数据暂时打不开，请稍后重试"
                false
            }
        }
        // On a key failure startAccount has not run, so the token check and refresh are skipped as
        // well.
        if (!opened) return
        if (message != null) Toasts.show(message)
        appScope.launch { ensureToken(userId, true) }
        requestIdentityRefresh()
    }

    /**
     * A server failure while accepting propagates before any refresh or switch.
     */
    suspend fun acceptAccountInvite(inviteId: String, targetId: Long, cert: InviteCert?, confirmed: Boolean) {
        val result = authApi.acceptAccountInvite(inviteId, targetId, cert, confirmed)
        requestIdentityRefresh()
        try {
            switchIdentity(result.user.userId)
        } catch (e: SwitchBlockedException) {
            Toasts.show("已加入，通话结束后可在「切换身份」里切过去")
        }
    }

    /**
     * Accepting an invite signs in like a login, so it also waits for a pending logout first.
     */
    suspend fun acceptInvite(inviteId: String, targetId: Long, cert: InviteCert?, confirmed: Boolean) {
        awaitPendingLogout()
        loginWith { it.acceptInvite(inviteId, targetId, cert, confirmed) }
    }

    /**
     * Makes a saved account current by id; if it is no longer saved, falls to LoggedOut and shows
     * message as the logout notice.
     */
    suspend fun activateSaved(accountId: Long, message: String?) {
        val stored = others.current()[accountId]?.stored
        if (stored == null) {
            _auth.value = AuthState.LoggedOut
            if (message != null) logoutNotice.value = message
            return
        }
        sessions.updateDurably { stored }
        others.update { it.without(accountId) }
        withContext(Dispatchers.Main) { openSelected(message) }
    }

    /** 拉服务端鉴权配置并记下文件地址；失败时给一份关闭状态的默认配置 */
    suspend fun authConfig(): AuthConfig {
        try {
            val config = authApi.config()
            // An empty base URL is treated as absent and its saved key is removed.
            val base = config.fileBaseUrl.ifEmpty { null }
            fileBaseUrl = base
            fileSignBaseUrls = config.fileSignBaseUrls
            val editor = prefs.edit()
            if (base != null) {
                editor.putString("file_base_url_$serverHash", base)
            } else {
                editor.remove("file_base_url_$serverHash")
            }
            if (config.fileSignBaseUrls.isNotEmpty()) {
                editor.putString("file_sign_base_urls_$serverHash", config.fileSignBaseUrls.joinToString("\n"))
            } else {
                editor.remove("file_sign_base_urls_$serverHash")
            }
            // apply() writes in the background; the in-memory fields above already hold the new
            // values.
            editor.apply()
            return config
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "AppGraph", "auth config failed: ${e.message}", null)
            return AuthConfig("off", "", "", emptyList())
        }
    }

    /**
     * Join returns at once when no logout is pending; clearing afterwards lets later calls skip
     * the wait.
     */
    suspend fun awaitPendingLogout() {
        pendingLogout?.join()
        pendingLogout = null
    }

    /**
     * Posts an empty JSON body; the refresh then reloads the identity list.
     */
    suspend fun cancelDeactivate() {
        authApi.http.postNoContent("/account/deactivate/cancel", JsonObject(emptyMap()))
        requestIdentityRefresh()
    }

    suspend fun clearSubAppWebData() {
        VideoCache.clear(context)
    }

    /**
     * 账号库密钥：由本机 master 经 HKDF-SHA256 派生，盐全零，
     * info 为 "im-db-v1|" 加库文件名，输出 32 字节
     */
    fun dbKeyOf(accountId: Long): LocalDbKey.Cipher {
        // Includes serverHash and accountId, so each server and account gets its own key from the
        // same master.
        val fileName = "im_${serverHash}_$accountId.db"
        val master = dbKeys.master()
        require(master.size == 32) { "master key must be 32 bytes" }
        val info = "im-db-v1|$fileName".toByteArray()
        // Extract step: HMAC-SHA256 keyed with the salt over the master gives the 32-byte
        // pseudorandom key.
        val extract = Mac.getInstance("HmacSHA256")
        extract.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = extract.doFinal(master)
        val expand = Mac.getInstance("HmacSHA256")
        expand.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(32)
        var block = ByteArray(0)
        var filled = 0
        var counter = 1
        // Expand step: each block is HMAC(prk, previous block ‖ info ‖ counter); since one
        // HMAC-SHA256 block is 32 bytes, this loop runs once with counter 1 and copies all 32
        // bytes.
        while (filled < 32) {
            expand.update(block)
            expand.update(info)
            expand.update(counter.toByte())
            block = expand.doFinal()
            val n = minOf(block.size, 32 - filled)
            System.arraycopy(block, 0, out, filled, n)
            filled += n
            counter++
        }
        return LocalDbKey.Cipher(out)
    }

    /** 申请注销，返回生效时间；注销整个账号时直接登出，否则提示后尽量切到非个人身份 */
    suspend fun deactivate(verifyCode: String, scope: String, reason: String): Long {
        val effectiveAt = authApi.deactivate(verifyCode, scope, reason)
        requestIdentityRefresh()
        // Falls back from the server identity list to the first stored identity with tenantKind 3,
        // and finally to an empty string.
        val personalName = identityList.value?.let { Deactivations.personalNameOf(it.items).ifBlank { null } }
            ?: sessions.cached?.identities?.firstOrNull { it.tenantKind == 3 }?.name
            ?: ""
        val notice = "已申请" + Deactivations.scopeLabel(scope, personalName) + "，" +
            OrgTree.ymd(effectiveAt, ZoneId.systemDefault()) + "生效，之前可以撤销"
        if (scope != "account") {
            Toasts.show(notice)
            val session = (auth.value as? AuthState.LoggedIn)?.account ?: return effectiveAt
            val current = sessions.cached?.let { it.identity(it.currentUserId) }
            // Only when the current identity has tenantKind 3 or the session reports
            // personalIdentity does it try to leave it, preferring the first usable identity of
            // another kind from a fresh server list.
            if ((current != null && current.tenantKind == 3) || session.personalIdentity.value) {
                val identities = runCatching { authApi.accountIdentities() }.getOrNull()
                if (identities != null) identityList.value = identities
                val target = identities?.items?.firstOrNull { it.usable && it.tenantKind != 3 }?.user?.userId
                    ?: sessions.cached?.identities?.firstOrNull { it.tenantKind != 3 }?.session?.userId
                if (target != null) {
                    // A failed switch is logged, not thrown, because the deactivation request
                    // itself already succeeded.
                    runCatching { switchIdentity(target) }.exceptionOrNull()?.let { e ->
                        if (e is CancellationException) throw e
                        ImLog.sink.log('W', "AppGraph", "switch after deactivate failed: ${e.message}", null)
                    }
                }
            }
            return effectiveAt
        }
        // Whole-account scope: the notice is set first so the login screen shows it after logout.
        logoutNotice.value = notice
        logout()
        return effectiveAt
    }

    /** 本机持有的账号 id（当前账号在前，去重），用于推送绑定 */
    internal fun deviceAccountIds(): List<Long> =
        (listOfNotNull(sessions.cached?.accountId?.takeIf { it > 0 }) + others.current().usableIds()).distinct()

    /**
     * When the current account also appears in others, rewrites the current record durably and
     * removes the duplicate from others.
     */
    internal fun dropCurrentFromOthers() {
        val current = sessions.cached?.accountId?.takeIf { it > 0 }
        if (current != null && others.current()[current] != null) {
            sessions.cached?.let { c -> sessions.updateDurably { c } }
            others.update { it.without(current) }
        }
    }

    /** 删除不属于本机任何账号的验证密钥文件与 AndroidKeyStore 条目。 */
    fun dropGoneVerifyKeys() {
        appScope.launch(Dispatchers.IO) {
            val store = verifyKeys
            // Locking on the store keeps concurrent prune runs from interleaving.
            synchronized(store) {
                try {
                    val ids = deviceAccountIds().toSet()
                    // 名称形如 <prefix><userId>[_...][.ext]
                    fun ownerOf(name: String): Long? {
                        // For example, "<prefix>42_a.key" and "<prefix>42.key" both give 42. A
                        // non-numeric id gives null, which is never in ids, so that entry is
                        // deleted.
                        val rest = name.removePrefix(store.prefix).substringBefore('_')
                        return rest.substringBefore('.').toLongOrNull()
                    }

                    // A null listing, such as for an unreadable directory, counts as no files.
                    val files = store.context.noBackupFilesDir.listFiles() ?: emptyArray()
                    files
                        .filter { it.name.startsWith(store.prefix) && ownerOf(it.name) !in ids }
                        .forEach { it.delete() }

                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    Collections.list(keyStore.aliases())
                        .filter { it.startsWith(store.prefix) && ownerOf(it) !in ids }
                        .forEach { VerifyKeyStore.delete(keyStore, it) }
                } catch (e: Exception) {
                    ImLog.sink.log('W', "VerifyKeys", "drop verify keys failed", e)
                }
            }
        }
    }

    /** 结束当前会话；有其它可用账号就切过去，否则落登录页并带上原因 */
    suspend fun endSession(message: String?, session: AccountSession?) {
        // Does nothing when not logged in, or when session names a session that is no longer
        // current, so a late callback from a closed session cannot end its successor.
        val current = (auth.value as? AuthState.LoggedIn)?.account ?: return
        if (session != null && session !== current) return
        current.connection.stop()
        // Clears the durable record before closing, so a crash during close does not restore the
        // ended session.
        sessions.updateDurably { null }
        dropGoneVerifyKeys()
        identityList.value = null
        val next = others.current().mostRecentUsable()
        if (next == null) logoutNotice.value = message
        if (next != null) switchingText.value = "正在切换账号…"
        // compareAndSet keeps a state change made meanwhile by another path from being
        // overwritten.
        _auth.compareAndSet(AuthState.LoggedIn(current), if (next != null) AuthState.Switching else AuthState.LoggedOut)
        withContext(NonCancellable) { current.close() }
        if (next == null) return
        clearSubAppWebData()
        // Takes the most recent usable saved account, carrying message along as a toast.
        activateSaved(next.accountId, message)
    }

    /** 确保当前记录里有 accountId，没有就向服务端补 */
    suspend fun ensureCurrentAccountId(): Boolean {
        // Fast path with no request when the cached record already has an account id.
        if ((sessions.cached?.accountId ?: 0L) > 0L) return true
        val result = runCatching { authApi.accountIdentities() }
        // Cancellation is rethrown; any other failure yields false.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        val a = result.getOrNull() ?: return false
        identityList.value = a
        // The record is updated only for a positive id, so a zero from the server leaves it
        // unchanged.
        if (a.accountId > 0L) sessions.update { old -> old?.withAccount(a.accountId, a.accountPhone) }
        // 以缓存为准返回
        return (sessions.cached?.accountId ?: 0L) > 0L
    }

    /** 当前账号的文件签名器；未登录或已关闭为空 */
    fun fileSigner(): FileSigner? = (auth.value as? AuthState.LoggedIn)?.account?.takeUnless { it.isClosed() }?.client?.files

    /**
     * Waits for a pending logout first, so it cannot end the session this login creates.
     */
    suspend fun login(phone: String, password: String) {
        awaitPendingLogout()
        loginWith { it.login(phone, password) }
    }

    suspend fun loginSms(phone: String, code: String) {
        awaitPendingLogout()
        loginWith { it.loginSms(phone, code) }
    }

    /**
     * Runs block against the main AuthApi, or, while adding an account and logged in, against a
     * throwaway in-memory store that leaves the current login untouched until the result is
     * applied.
     */
    suspend fun loginWith(block: suspend (AuthApi) -> LoginResult) {
        if (!addingAccount.value || auth.value !is AuthState.LoggedIn) {
            signedIn(block(authApi))
            return
        }
        // 添加账号：用一份只在内存里的记录登录，不动当前账号
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val api = AuthApi(ImHttp(okHttp, server, device, store), store, device)
        val result = block(api)
        // A login that stored no record ends here without changing state.
        val stored = store.cached ?: return
        // Runs in appScope so the switch finishes even if the caller is cancelled; await still
        // passes any failure back.
        appScope.async {
            switchMutex.withLock {
                val current = (auth.value as? AuthState.LoggedIn)?.account
                val isCurrent = stored.accountId > 0L && stored.accountId == sessions.cached?.accountId
                // The user logged out while the second login was in flight, so it becomes an
                // ordinary sign-in.
                if (current == null) {
                    signedIn(result)
                } else if (current.calls.active || current.meetings.active) {
                    keepAddedWithoutSwitching(stored, isCurrent)
                } else {
                    // When the added account is already current, its record is replaced without
                    // saving the old copy into others.
                    replaceAccount(current, stored, !isCurrent)
                }
            }
        }.await()
    }

    suspend fun logout() {
        val account = (auth.value as? AuthState.LoggedIn)?.account ?: return
        // Read before ending the session, because endSession promotes that account out of others.
        val next = others.current().mostRecentUsable()
        appScope.launch {
            val stored = sessions.cached
            endSession(null, account)
            // The ended account's tokens are revoked unless it is the account being switched to.
            if (stored != null && stored.accountId != next?.accountId) revokeQuietly(stored, "account ${stored.accountId}")
        }.join()
    }

    /** 为指定 userId 建一份 [AccountSession]；先确认本地库主密钥可用 */
    fun newAccount(userId: Long): AccountSession {
        // Called first so a key failure surfaces before a session is built; callers catch
        // LocalDbKeyUnavailableException and fall to LoggedOut.
        dbKeys.master()
        return AccountSession(context, this, userId)
    }

    /** 开通个人身份并切过去；已开通过（18004）就找现有的个人身份 */
    suspend fun openPersonalIdentity(name: String) {
        // Code 18004 falls back to the first usable identity with tenantKind 3; if there is none,
        // the original error is rethrown.
        val userId = try {
            authApi.openPersonal(name, 8).user.userId
        } catch (e: ApiException) {
            if (e.code != 18004) throw e
            val identities = authApi.accountIdentities()
            identityList.value = identities
            identities.items.firstOrNull { it.tenantKind == 3 && it.usable }?.user?.userId ?: throw e
        }
        requestIdentityRefresh()
        try {
            switchIdentity(userId)
        } catch (e: SwitchBlockedException) {
            Toasts.show("已添加，通话结束后可在「切换身份」里切过去")
        }
    }

    /** The open session's database turned out broken: AppRoot then offers to rebuild it. */
    fun onDbCorrupt(session: AccountSession) {
        if ((auth.value as? AuthState.LoggedIn)?.account !== session || dbCorrupt.value != null) return
        dbCorrupt.value = Rebuilt(unsentCount(session), null)
    }

    suspend fun rebuildLocalDb() {
        val account = (auth.value as? AuthState.LoggedIn)?.account ?: return
        // Only acts when corruption has been reported and someone is logged in.
        if (dbCorrupt.value == null) return
        withContext(Dispatchers.IO) { account.rebuildLocalDb() }
        // restoreSession builds a fresh session for the same record, so the rebuilt database is
        // reopened.
        withContext(Dispatchers.Main) { restoreSession() }
    }

    suspend fun registerPush(vendor: String, token: String) {
        // The token is bound to every account id on the device through the current session.
        val ids = deviceAccountIds()
        AppApi(http, 24).registerPushToken(vendor, token, ids)
        if (pushOtherAccounts.value) {
            others.registerPush(vendor, token, ids)
        } else {
            others.unregisterPush()
        }
    }

    suspend fun rejectAccountInvite(targetId: Long, inviteId: String) {
        authApi.http.postNoContent("/account/invites/$inviteId/$targetId/reject", JsonObject(emptyMap()))
        requestIdentityRefresh()
    }

    /** 为当前会话刷新身份列表；同一会话已有进行中的刷新就不重复发 */
    @Synchronized
    fun requestIdentityRefresh() {
        // Skipped when logged out or the session is already closed.
        val account = (auth.value as? AuthState.LoggedIn)?.account?.takeUnless { it.isClosed() } ?: return
        val running = identityRefresh
        // A refresh still running for the same session is reused; one for an older session is
        // cancelled.
        if (running != null && running.second.isActive) {
            if (running.first === account) return
            running.second.cancel()
        }
        // The job's failures reach appScope's logging handler.
        identityRefresh = Pair(account, appScope.launch {
            val identities = authApi.accountIdentities()
            identityList.value = identities
            for (item in identities.items) {
                // Unusable identities have their queued messages failed, through the live queue
                // for the current user or the stored database for others.
                if (item.usable) continue
                val id = item.user.userId
                if (id == account.userId) failPendingOf(account) else failPendingStored(id)
            }
        })
    }

    fun reregisterPush() {
        // Needs both a push token and a logged-in session; otherwise nothing is registered.
        val token = VendorPush.token.value
        if (token == null || auth.value !is AuthState.LoggedIn) return
        appScope.launch { registerPush(token.channel, token.token) }
    }

    /** 恢复本机记录的会话，否则回登录；只在隐私同意后调 */
    internal fun restoreSession() {
        dropCurrentFromOthers()
        // No current record: the most recent usable saved account is made current durably and
        // removed from others.
        if (sessions.cached == null) others.current().mostRecentUsable()?.let { account ->
            account.stored?.let { recovered ->
                sessions.updateDurably { recovered.withAccount(account.accountId, account.phone) }
                others.update { it.without(account.accountId) }
            }
        }
        val stored = sessions.cached ?: return
        // 当前身份不在了就落到第一个身份
        val pick = stored.identity(stored.currentUserId) ?: stored.identities.firstOrNull() ?: return
        // 对齐持久化的 currentUserId
        if (pick.session.userId != stored.currentUserId) sessions.update { old -> old?.select(pick.session.userId) }
        val session = try { newAccount(pick.session.userId) } catch (_: LocalDbKeyUnavailableException) {
            // 钥匙暂时取不出来：按瞬态处理，登录 token 和本地库都留着，_auth 留 LoggedOut
            logoutNotice.value = "本机数据暂时打不开，请稍后重试"
            return
        }
        startAccount(session)
    }

    private suspend fun signedIn(result: LoginResult) {
        // A successful login clears any earlier logout notice.
        logoutNotice.value = null
        if (result.deactivateCancelled) {
            Toasts.show("你的账号在注销冷静期内，这次登录已撤销注销")
        }
        identityList.value = null
        (auth.value as? AuthState.LoggedIn)?.account?.let { current ->
            _auth.compareAndSet(AuthState.LoggedIn(current), AuthState.LoggedOut)
            withContext(NonCancellable) { current.close() }
        }
        // Only a phone that passes CardUi.isPhoneValid is remembered for the login screen.
        val phone = result.user.phone.takeIf { CardUi.isPhoneValid(it) }
        if (phone != null) {
            prefs.edit().putString("last_login_phone", phone).apply()
        }
        dropCurrentFromOthers()
        val user = result.user
        val session = newAccount(user.userId)
        val model = user.toModel()
        // Runs in the new session's scope, so it ends when that session closes.
        session.scope.launch { SignedInUpsertAction(session, model).run() }
        startAccount(session)
    }

    suspend fun signup(phone: String, code: String, password: String?) {
        awaitPendingLogout()
        loginWith { it.signup(phone, code, password, 8) }
    }

    /**
     * Publishes LoggedIn before start(), and resets the add, corruption and rebuild flags from any
     * earlier session.
     */
    fun startAccount(session: AccountSession) {
        addingAccount.value = false
        dbCorrupt.value = null
        dbRebuiltNotice.value = null
        _auth.value = AuthState.LoggedIn(session)
        session.start()
        // 本地库刚重建过：告诉用户从哪份备份恢复、哪些消息没发出去
        val rebuilt = session.dbRebuilt ?: return
        val backupTime = rebuilt.backupAt?.let { SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(it)) }
        val head = if (backupTime != null) {
            "已从 $backupTime 的备份恢复，之后的消息正在重新同步。"
        } else {
            "本机聊天记录无法恢复，已重新同步服务器上保留的消息。"
        }
        dbRebuiltNotice.value = head + CardUi.unsentTail(rebuilt.unsent?.count, rebuilt.unsent?.partial == true, "")
    }

    /** 进入添加账号流程；通话、会议中或已满 3 个账号时拒绝 */
    suspend fun startAddAccount(accountId: Long) {
        val current = (auth.value as? AuthState.LoggedIn)?.account ?: return
        if (current.calls.active) throw AccountSwitchException("通话中不能添加账号")
        if (current.meetings.active) throw AccountSwitchException("会议中不能添加账号")
        val saved = others.current()
        // Example: with 2 saved accounts, 2 + 1 = 3 reaches the limit, so a new or unknown id is
        // refused, while re-adding an already saved id is allowed.
        if (saved.items.size + 1 >= 3 && (accountId <= 0L || saved[accountId] == null)) {
            throw AccountSwitchException("最多添加 3 个账号")
        }
        // Adding needs the current account id so the current record can be saved into others.
        if (!ensureCurrentAccountId()) throw AccountSwitchException("暂时不能添加账号，请稍后再试")
        addingAccount.value = true
    }

    /**
     * Returns quietly when logged out or already on userId; throws SwitchBlockedException during a
     * call or meeting.
     */
    suspend fun switchIdentity(userId: Long) {
        appScope.async {
            switchMutex.withLock {
                val current = (auth.value as? AuthState.LoggedIn)?.account ?: return@withLock
                if (current.calls.active || current.meetings.active) throw SwitchBlockedException()
                if (sessions.cached?.currentUserId == userId) return@withLock
                ensureToken(userId, true)
                swapTo(current, userId, null)
            }
        }.await()
    }

    /** 切到指定身份；身份在别的已存账号下就先切账号。找不到返回 false */
    suspend fun switchToUser(userId: Long): Boolean {
        if (sessions.cached?.identity(userId) != null) {
            switchIdentity(userId)
            return true
        }
        // Not in the current account: looks for a saved account whose record has the identity, or
        // returns false.
        val saved = others.current().items.firstOrNull { it.stored?.identity(userId) != null } ?: return false
        val accountId = saved.accountId
        appScope.async {
            switchMutex.withLock {
                val current = (auth.value as? AuthState.LoggedIn)?.account ?: return@withLock
                if (current.calls.active || current.meetings.active) throw SwitchBlockedException()
                // Re-read inside the lock, since the saved record may have changed while waiting.
                val stored = others.current()[accountId]?.stored ?: return@withLock
                replaceAccount(current, stored, true)
            }
        }.await()
        // openSelected opens the saved account's current identity, which may differ from userId,
        // so a second switch follows.
        if (sessions.cached?.identity(userId) != null && sessions.cached?.currentUserId != userId) {
            switchIdentity(userId)
        }
        return true
    }

    /** 当前账号的校验身份信息；补不到 accountId 时为空 */
    suspend fun verifyWho(jumpPasscode: Long): VerifyWho? = if (ensureCurrentAccountId())
        sessions.cached?.let { VerifyWho(device.deviceId, it.accountId, jumpPasscode, it.phone) } else null
}

/** The current login record, as JSON in the "session" preferences. */
private class PrefsAccountPersistence(private val prefs: SharedPreferences) : AccountPersistence {
    private val json = Json { ignoreUnknownKeys = true }

    override fun read(): StoredAccount? = prefs.getString("account", null)
        ?.let { runCatching { json.decodeFromString(StoredAccount.serializer(), it) }.getOrNull() }

    override fun write(sa: StoredAccount?) {
        edit(sa).apply()
    }

    override fun writeDurably(sa: StoredAccount?) {
        edit(sa).commit()
    }

    private fun edit(sa: StoredAccount?): SharedPreferences.Editor = prefs.edit().apply {
        if (sa == null) remove("account") else putString("account", json.encodeToString(StoredAccount.serializer(), sa))
    }
}
