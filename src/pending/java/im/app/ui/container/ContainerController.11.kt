/*
 * Serves JavaScript bridge calls for one container app, bound to a single appId and account
 * session. uploadFile checks the params and maps the path handle through HostFiles. It then
 * requests an upload token, puts the bytes to object storage, marks the upload complete and tries
 * to sign the resulting URL. wechat wraps another bridge action and adds a toast for one error
 * code.
 */
package im.app.ui.container

import im.app.AccountSession
import im.core.jsapi.JsResult
import im.core.jsapi.UrlGuard
import im.core.model.ImLog
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

class ContainerController(
    val appId: Long,
    val account: AccountSession,
    val files: HostFiles,
) {

    /**
     * `im.uploadFile({path, kind, name?})` → `{objectKey, fileUrl, signed?}`.
     *
     * The whole flow runs in the native host. The bytes come from a
     * [HostFiles] handle; anything that wasn't minted by
     * `chooseImage`/`chooseVideo` is refused.
     */
    suspend fun uploadFile(params: JsonObject): JsResult {
        val path = string("path", params) ?: throw ParamException("path required")
        // An absent kind defaults to image, so a video handle sent without kind fails the mime
        // check below.
        val kind = string("kind", params) ?: "image"
        if (kind != "image" && kind != "file") throw ParamException("kind must be image or file")
        val entry = files.resolve(path)
            ?: throw ParamException("path must come from chooseImage or chooseVideo")
        // kind=image may only carry an image; videos upload as a plain file.
        if (kind == "image" && !entry.mime.startsWith("image/"))
            throw ParamException("videos must be uploaded with kind: file")
        // A blank or absent name falls back to the resolved file's own name; for example, name "
        // " uses entry.file.name.
        val name = string("name", params)?.takeIf { it.isNotBlank() } ?: entry.file.name
        val resp = account.fileApi.uploadToken(kind, name, entry.file.length(), entry.mime, appId)
        // If the put throws, complete is never reached, so only uploads whose bytes were sent get
        // completed.
        UrlGuard.put(account.objectStorage, resp, entry.file)
        account.fileApi.complete(resp.objectKey)
        // Sign eagerly; if signing fails, the raw fileUrl is still handed over.
        val signed = runCatching { account.client.files.signed(resp.fileUrl) }
            .onFailure {
                // runCatching would otherwise swallow coroutine cancellation, so rethrowing lets
                // the caller's cancel propagate.
                if (it is CancellationException) throw it
                ImLog.sink.log('W', "Container", "sign uploaded file failed", it)
            }
            .getOrNull()
        return ok {
            JsonObject(mapOf("objectKey" to s(resp.objectKey), "fileUrl" to s(resp.fileUrl), "signed" to (obj(
                "fileUrl" to s(signed?.signedUrl),
                "thumbUrl" to s(signed?.thumbUrl),
                "expiresAt" to signed?.expiresAt?.let { s(it.toString()) },
            ) ?: JsonNull)))
        }
    }

    /** Runs a WeChat action; error 7017 (WeChat missing) also shows a toast. */
    suspend fun wechat(action: suspend () -> JsResult): JsResult {
        val result = action()
        // Every other result, success or error, passes through unchanged.
        if (result is JsResult.Err && result.code == 7017)
            setToast("请先安装或升级微信")
        return result
    }
}
