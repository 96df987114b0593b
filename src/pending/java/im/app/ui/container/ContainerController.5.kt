/*
 * Runs a container that hosts a workbench app page. It holds Compose states for the stacked app,
 * the loaded app, the phase and each kind of pending pick, modal or scan request. dispatch
 * receives JS requests from the page. It answers the built-in "__loaded" and "__saveFile" channels
 * itself, checks every other api against JsApis scopes, passes it to handle, and turns exceptions
 * into numeric error codes. emit pushes events back through sendToPage. dispose clears the send
 * chain and host files, then cancels or completes every pending request so that suspended JS calls
 * return.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import coil3.size.DimensionKt
import im.app.AccountSession
import im.app.media.MediaException
import im.core.jsapi.JsApis
import im.core.jsapi.JsRequest
import im.core.jsapi.JsResult
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.User
import im.core.model.WorkbenchApp
import im.core.sync.SendChain
import im.data.network.UserDto
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each request state is a single MutableState, so only one request of each kind can be pending at
 * a time.
 */
class ContainerController internal constructor(
    private val scope: CoroutineScope,
    private val account: AccountSession,
    private val stackedState: MutableState<StackedApp?>,
    internal val appState: MutableState<WorkbenchApp?>,
    private val phaseState: MutableState<Phase?>,
    private val modalState: MutableState<ModalRequest?>,
    private val contactPickerState: MutableState<ContactPickRequest?>,
    private val orgMemberPickerState: MutableState<OrgMemberPickRequest?>,
    private val conversationPickerState: MutableState<ConversationPickRequest?>,
    private val shareConfirmState: MutableState<ShareConfirmRequest?>,
    private val scanState: MutableState<ScanRequest?>,
    private val imagePickState: MutableState<ImagePickRequest?>,
    private val videoSourceState: MutableState<VideoSourceRequest?>,
    private val videoPickState: MutableState<VideoPickRequest?>,
    private val files: HostFiles,
    private val gate: SendChain,
    internal val web: WebFeatures,
) {
    /**
     * emit silently drops events while this is null.
     */
    var sendToPage: ((String) -> Unit)? = null

    val stacked: StackedApp? get() = stackedState.value
    val app: WorkbenchApp? get() = appState.value
    val phase: Phase? get() = phaseState.value

    /** 清理容器级资源并拒绝所有 pending request。 */
    fun dispose() {
        // Both collections are cleared inside one synchronized block on gate, so code that locks
        // the same object never sees one cleared without the other.
        synchronized(gate) {
            gate.scope.clear()
            gate.tails.clear()
        }
        files.files.clear()
        // Picker, scan and modal results are cancelled rather than completed, so their awaiters
        // end without a value.
        contactPickerState.value?.result?.cancel()
        orgMemberPickerState.value?.result?.cancel()
        conversationPickerState.value?.result?.cancel()
        shareConfirmState.value?.result?.cancel()
        scanState.value?.result?.cancel()
        imagePickState.value?.result?.cancel()
        videoSourceState.value?.result?.cancel()
        videoPickState.value?.result?.cancel()
        modalState.value?.result?.cancel()
        // 容器级文件选择 / 权限询问以空结果完成，阻塞中的 JS 调用不悬挂。
        web.fileChoose?.result?.complete(null)
        web.permissionAsk?.result?.complete(emptyMap())
    }

    /** 发 event 给容器内页面。 */
    fun emit(event: String, data: JsonObject) {
        // The page receives one JSON string, for example {"event":"x","data":{...}}.
        sendToPage?.invoke(buildJsonObject { put("event", event); put("data", data) }.toString())
    }

    /** JS API 入口：scope 校验 → handle → JsResult。 */
    suspend fun dispatch(request: JsRequest): JsResult? {
        if (request.api == "__loaded") { pageReady(); return null }   // 内置通道，不经 JsApis 校验。
        if (request.api == "__saveFile") {
            val params = request.params
            val name = DimensionKt.string("name", params) ?: ""
            val controller = web.controller
            // The page-reported too_large and failed flags are checked before data is read, so
            // either one only shows a toast.
            if ((params["too_large"] as? JsonPrimitive)?.booleanOrNull == true) {
                controller.setToast("文件太大，无法下载")
                return null
            }
            if ((params["failed"] as? JsonPrimitive)?.booleanOrNull == true) {
                controller.setToast("下载失败")
                return null
            }
            val data = DimensionKt.string("data", params) ?: return null
            // 按 base64 长度估算解码后大小，超过 20 MB 不下载。
            if (data.length / 4L * 3 > 20971520L) {
                controller.setToast("文件太大，无法下载")
                return null
            }
            // Only one inline write runs at a time. A second save that arrives while one is still
            // downloading is dropped without a toast.
            if (!web.downloading) {
                web.downloading = true
                web.scope.launch { web.writeInline(data, params, name) }
            }
            return null
        }
        // The app must be loaded before any scope check, otherwise the result is 7000.
        val app = app ?: return JsResult.Err(7000, "app not loaded")
        val violation = when {
            request.api !in JsApis.scopes -> 1000                  // 未知 api → 1000，不走 scope 闸
            // An empty accepted list opens the api to every app. Otherwise one matching scope is
            // enough: if the accepted scopes are [a, b] and the app has [b], the call passes.
            JsApis.acceptedScopes(request.api).let { it.isNotEmpty() && it.none(app.scopes::contains) } ->
                7002
            else -> null
        }
        if (violation != null) {
            // For example, the reason reads "scope denied: a or b".
            val reason = if (violation == 7002) {
                "scope denied: ${JsApis.acceptedScopes(request.api).joinToString(" or ")}"
            } else {
                "unknown api ${request.api}"
            }
            return JsResult.Err(violation, reason)
        }
        return try {
            handle(app, request) as JsResult?
        } catch (e: CancellationException) {
            throw e
        } catch (e: ParamException) {
            JsResult.Err(2, e.message ?: "")
        } catch (e: ApiException) {
            JsResult.Err(e.code, e.message ?: "")
        } catch (e: MediaException) {
            // 媒体失败 → 1006。
            JsResult.Err(1006, e.message ?: "")
        } catch (e: IOException) {
            // 网络错误不是 [im.core.model.ApiException]，单独映成友好消息。
            JsResult.Err(1006, "network unavailable")
        } catch (e: Exception) {
            // Only the catch-all case is logged. The mapped cases return their code silently.
            ImLog.sink.log('W', "Container", "jsapi ${request.api} failed", e)
            JsResult.Err(1005, e.message ?: "")
        }
    }

    /** 本地用户与 /users/me 资料合并；都取不到就降级空串（请求可能瞬时失败）。 */
    suspend fun getUserInfo(): JsResult.Ok {
        val user: User? = account.users.value[account.userId]
        // Any failure of the /users/me request leaves dto null instead of failing the call.
        val dto = runCatching {
            account.userApi.http.get("/users/me", UserDto.serializer(), emptyMap())
        }.getOrNull()
        return ok {
            // userId prefers the local user, while the profile fields prefer the server copy. If
            // the local user is missing and the request fails, userId is account.userId and the
            // other fields are empty strings.
            put("userId", user?.id?.toLong() ?: dto?.id ?: account.userId)
            put("displayName", dto?.displayName ?: user?.name ?: "")
            put("avatarUrl", dto?.avatarUrl ?: user?.avatar ?: "")
            put("phone", dto?.phone ?: "")
        }
    }

}
