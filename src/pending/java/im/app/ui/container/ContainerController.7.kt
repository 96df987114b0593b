/*
 * Drives an embedded H5 app container: it checks the app's visibility, obtains an auth code to
 * build the entry URL, gates URLs against the app's domain whitelist, and serves page requests to
 * stack another app, open or pick conversations, and reveal the page once drawn. Results reach the
 * UI mostly through the Compose MutableState fields passed in (phase, title, stacked app, picker
 * request), not through return values. prepare is expected to run first, since isAllowed rejects
 * every URL until appState holds an app, and each prepare bumps the reveal generation that
 * pageReady checks.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.AppAccess
import im.app.media.CacheSweep
import im.core.jsapi.ContainerUrl
import im.core.jsapi.JsResult
import im.core.jsapi.OpenApp
import im.core.jsapi.UrlGuard
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.WorkbenchApp
import im.core.sync.SendChain
import im.data.network.AuthCodeDto
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * prefetchedCode and onOpenConversation are var because prepare consumes the prefetched code and
 * the callback can be replaced after construction.
 */
class ContainerController(
    val appId: Long,
    val path: String,
    val account: AccountSession,
    var prefetchedCode: AuthCodeDto?,
    val gate: SendChain,
    val appState: MutableState<WorkbenchApp?>,
    val titleState: MutableState<String>,
    val phaseState: MutableState<Phase>,
    val reveal: PageReveal,
    val loading: CacheSweep,
    val conversationPickerState: MutableState<ConversationPickRequest?>,
    val stackedState: MutableState<StackedApp?>,
    var onOpenConversation: (Long) -> Unit,
) {
    /** UrlGuard 门禁：URL 须在当前应用的域名白名单内；应用未加载时一律拒绝. */
    fun isAllowed(url: String): Boolean = getApp()?.domainWhitelist?.let { UrlGuard.allowed(url, it) } ?: false

    /**
     * 以叠层打开另一个 H5 应用：先解析参数，再校验 workbench 可见性并领 code，
     * 成功后设置叠层目标. 可见性探测与 code 拿取期间显示加载文案.
     */
    suspend fun openApp(params: JsonObject): Any {
        val apps = account.apps
        // A JSON null or non-primitive app_id becomes null and is then rejected as invalid.
        val appIdPrimitive = (params["app_id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        // app_id 可以是数字，也可以是数字字符串.
        val targetAppId = appIdPrimitive?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
        // The run block yields either Invalid with a reason or Ok, and return@run leaves only the
        // block, not openApp.
        val parsed: OpenApp.Parsed = run {
            if (targetAppId == null || targetAppId <= 0L) {
                return@run OpenApp.Parsed.Invalid("app_id must be a positive integer")
            }
            val element = params["path"]
            // A missing or null path becomes the empty string, and an empty path skips the prefix
            // and length checks.
            val targetPath = if (element == null || element is JsonNull) {
                ""
            } else {
                if (element !is JsonPrimitive || !element.isString) {
                    return@run OpenApp.Parsed.Invalid("path must be a string")
                }
                element.content
            }
            // Example: "/orders" passes, "orders" fails for lacking the leading slash, and a
            // 513-character path starting with / fails on length.
            if (targetPath.isNotEmpty() && (!targetPath.startsWith("/") || targetPath.length > 512)) {
                OpenApp.Parsed.Invalid("path must start with / and be at most 512 characters")
            } else {
                OpenApp.Parsed.Ok(OpenApp.Target(targetAppId, targetPath))
            }
        }
        // Any parse failure returns error 1000 before visibility is checked or loading text is
        // set.
        val target = when (parsed) {
            is OpenApp.Parsed.Invalid -> return JsResult.Err(1000, parsed.reason)
            is OpenApp.Parsed.Ok -> parsed.target
        }
        setLoadingText("")
        // Denied maps to 7005 and Unknown to 1006. The finally clears the loading text on these
        // early returns and also when authCode throws, and that exception propagates to the
        // caller.
        val code = try {
            when (val access = apps.checkVisible(target.appId)) {
                is AppAccess.Visible -> apps.authCode(target.appId)
                AppAccess.Denied ->
                    return JsResult.Err(7005, "app ${target.appId} is not in your workbench")
                AppAccess.Unknown ->
                    return JsResult.Err(1006, "network unavailable")
            }
        } finally {
            setLoadingText(null)
        }
        // Setting stackedState is the only side effect on success, and the code travels with the
        // stacked target rather than being kept on this controller.
        stackedState.value = StackedApp(target.appId, target.path, code)
        return ok()
    }

    /**
     * 打开会话：有 `cid` 直接打开（须本地已知，否则返回 4000），否则按 `user_id`
     * 经 `AccountSession.openSingleChat` 取得单聊会话.
     */
    @Throws(ParamException::class)
    suspend fun openConversation(params: JsonObject): Any {
        // Non-positive ids count as absent, so a cid of 0 falls through to user_id. If neither
        // yields an id, ParamException is thrown.
        val cid = params.longOf("cid")?.takeIf { it > 0 }
        val conversationId = cid ?: params.longOf("user_id")?.takeIf { it > 0 }?.let { userId ->
            account.openSingleChat(userId)
        } ?: throw ParamException("cid or user_id required")
        // Every resolved id must already be in the local conversations table, or 4000 is returned
        // and the callback is never invoked.
        account.db.conversations.get(conversationId)
            ?: return JsResult.Err(4000, "conversation not found")
        onOpenConversation(conversationId)
        return ok()
    }

    /**
     * 页面就绪：仍在加载时，等下一帧绘制完成再揭晓 WebView；没有绘制回调时立即揭晓.
     * 旧代 drawn 回调由 PageReveal 的代号围栏拦下.
     */
    fun pageReady() {
        val reveal = this.reveal
        if (!reveal.loading()) return   // 已揭晓：不再处理
        val whenDrawn = reveal.whenDrawn
        if (whenDrawn == null) {
            reveal.reveal()
            return
        }
        // The generation is captured now, so if prepare bumps reveal.gen before the draw callback
        // fires, the stale callback does nothing.
        val gen = reveal.gen
        whenDrawn { if (reveal.gen == gen) reveal.reveal() }
    }

    /** 选择会话：打开选择器 -> 等待结果 -> 选中项转为会话 id 并登记到门控
     * -> 查询 ConversationInfo 元数据；关闭 = null.
     */
    suspend fun pickConversations(
        multiple: Boolean,
        maxCount: Int,
        includeUsers: Boolean,
        includeGroups: Boolean,
        instruction: String,
    ): List<ConversationInfo>? {
        // maxCount is clamped to 1..50 only in multiple mode, so 0 becomes 1 and 80 becomes 50;
        // single mode always uses 1.
        val request = ConversationPickRequest(
            multiple = multiple,
            maxCount = if (multiple) maxCount.coerceIn(1, 50) else 1,
            includeUsers = includeUsers,
            includeGroups = includeGroups,
            instruction = instruction,
            selected = emptyList(),
            includeFileHelper = false,
        )
        // 已有未完成的选择请求时，以 null 结束它.
        (conversationPickerState.value as? ConversationPickRequest)?.let { previous ->
            if (previous !== request) previous.result.complete(null)
        }
        // Publishing the request shows the picker, and the coroutine then suspends until the UI
        // completes request.result.
        conversationPickerState.value = request
        val picked: List<PickTarget>? = request.result.awaitOrNull()
        if (picked == null) return null     // 关闭/取消不是错误
        // Conversation 直接取 cid；User 经 `AccountSession.openSingleChat` 取得单聊 cid；
        // FileHelper 不产出 cid，被筛掉.
        setLoadingText("")
        // The loading text covers only cid resolution and is cleared in finally even if
        // openSingleChat throws.
        try {
            val cids: MutableList<Long> = mutableListOf()
            for (t in picked) {
                val cid = when (t) {
                    is PickTarget.Conversation -> t.cid
                    is PickTarget.User -> account.openSingleChat(t.userId)
                    is PickTarget.FileHelper -> continue
                }
                cids.add(cid)
            }
            // Duplicates collapse while keeping first-seen order, so resolved cids [5, 9, 5]
            // become [5, 9].
            val distinct: List<Long> = cids.distinct()
            // 已选集无论是否取得元数据都先登记到门控.
            gate.rememberConversations(distinct)
            // 只返回查得到元数据的项.
            return distinct.mapNotNull { conversationInfo(it) }
        } finally {
            setLoadingText(null)
        }
    }

    /**
     * 准备容器页面：校验可见性与域名白名单并领 code，成功时进入 loading 阶段并返回
     * 带 code 的入口 URL；失败时设置 Failed 阶段并返回 null.
     */
    suspend fun prepare(): String? {
        // Preparing is set before any network call, so the UI leaves any earlier Failed state at
        // once.
        phaseState.value = Phase.Preparing
        val apps = account.apps
        val app = when (val access = apps.checkVisible(appId)) {
            is AppAccess.Visible -> access.app
            // Denied reports no access with code 7005 and returns without touching appState or the
            // title.
            AppAccess.Denied -> { phaseState.value = noAccess(7005); return null }
            AppAccess.Unknown -> {
                // 网络不可用与无权限分开报告.
                phaseState.value = Phase.Failed("NET-APPS", message = "网络不可用，请稍后再试")
                return null
            }
        }
        appState.value = app
        if (titleState.value.isEmpty()) titleState.value = app.name   // 不覆盖打开期名字
        // The homepage itself must pass the whitelist, or the page fails with APP-7007 before any
        // code is requested.
        if (!UrlGuard.allowed(app.homepageUrl, app.domainWhitelist)) {
            phaseState.value = Phase.Failed("APP-7007")
            return null
        }
        return try {
            // 预取的 code 只用一次.
            val authCode = prefetchedCode?.also { prefetchedCode = null } ?: apps.authCode(appId)
            // 新一代页面：旧代的 drawn 回调由代号围栏忽略.
            reveal.gen++
            // 清除残留的加载状态并回调当前文案.
            val loading = this.loading
            if (loading.keep as String? != null) {
                loading.keep = null
                @Suppress("UNCHECKED_CAST")
                (loading.roots as (String?) -> Unit)(loading.skipNames as String?)
            }
            phaseState.value = Phase.Loading
            ContainerUrl.build(app.homepageUrl, authCode.code, appId, path, authCode.tenantId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (api: ApiException) {
            // Codes 7000, 7001 and 7005 are reported as no access, and any other API code such as
            // 7010 becomes Failed("APP-7010").
            phaseState.value = when (api.code) {
                7000, 7001, 7005 -> noAccess(api.code)
                else -> Phase.Failed("APP-${api.code}")
            }
            null
        } catch (cause: Exception) {
            ImLog.sink.log('W', "Container", "auth code failed", cause)
            // 其他异常按网络错误处理.
            phaseState.value = Phase.Failed("NET-CODE")
            null
        }
    }

}
