/*
 * Connects WebView callbacks for downloads, location and camera prompts, and file choosing to
 * coroutines and Compose state. Link downloads and inline base64 data both end in save, which may
 * first ask for legacy storage permission through ensure. It then copies the file into Downloads,
 * logs it and publishes the result in downloaded. Prompts suspend in ensure on a PermissionAsk
 * whose deferred result something else completes. File choosing likewise waits on its request's
 * result before answering the WebView.
 */
package im.app.ui.container

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import androidx.core.content.ContextCompat
import im.app.DownloadLog
import im.app.media.MediaException
import im.app.ui.components.AskDialog
import im.app.media.MediaFiles
import im.app.media.VideoCache
import im.app.media.writeContainerDownload
import im.core.jsapi.WebCapabilities
import im.core.model.ImLog

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * WebFeatures keeps Android WebView services other than ordinary navigation. It owns file download,
 * geolocation/camera prompts, and file chooser state.
 */
class WebFeatures(
    val controller: ContainerController,
    val context: Context?,
    val media: MediaFiles,
    val scope: CoroutineScope,
    val downloads: DownloadLog,
) {
    /**
     * Set before downloadLink launches and cleared in its finally block, so a link tapped while
     * another download is running is ignored.
     */
    var downloading = false

    var fileChoose by mutableStateOf<FileChooseRequest?>(null)
    /**
     * The only pending prompt. ensure completes any earlier one with an empty map before replacing
     * it.
     */
    var permissionAsk by mutableStateOf<PermissionAsk?>(null)
    /**
     * Points at the cached copy, renamed when possible, together with the display name and MIME
     * type.
     */
    var downloaded by mutableStateOf<Downloaded?>(null)

    private suspend fun save(file: File, name: String, mime: String) {
        // Before Android 10 writing into Downloads needs the legacy storage permission.
        if (Build.VERSION.SDK_INT < 29) {
            val storage = listOf("android.permission.WRITE_EXTERNAL_STORAGE")
            if (!ensure(storage, "没有存储权限，无法保存文件", false)) return
        }
        // Read before the copy and the rename, so the log records the cached file's length.
        val size = file.length()
        val local = try {
            media.saveToDownloads(file, name, mime)
        } catch (error: IOException) {
            ImLog.sink.log('W', "WebFeatures", "save to downloads failed", error)
            controller.setToast("保存失败")
            return
        }
        downloads.add(name, size, mime, "app", controller.app?.name.orEmpty(), local, "")
        val dest = File(file.parentFile, VideoCache.sanitize(name))
        // If renameTo returns false, the original path is kept so downloaded still refers to the
        // cached file.
        val cached = if (file.renameTo(dest)) dest else file
        downloaded = Downloaded(cached, name, mime)
    }

    /**
     * With any true, one granted permission is enough, such as fine or coarse location. Otherwise
     * all must be granted. Once answered, a permission counts if the result map says true or the
     * system now reports it granted. An empty map therefore falls back to the system state. A
     * cancelled wait returns false without a toast.
     */
    suspend fun ensure(permissions: List<String>, deny: String, any: Boolean): Boolean {
        fun granted(permission: String): Boolean {
            return ContextCompat.checkSelfPermission(context!!, permission) == PackageManager.PERMISSION_GRANTED
        }
        val ready = if (any) permissions.any(::granted) else permissions.all(::granted)
        if (ready) return true
        // The superseded caller resumes with an empty map and, unless the system already grants
        // it, is denied.
        permissionAsk?.result?.complete(emptyMap())
        val ask = PermissionAsk(permissions)
        permissionAsk = ask
        val result = try {
            ask.result.await()
        } catch (err: CancellationException) {
            return false
        }
        fun next(permission: String): Boolean = result[permission] == true || granted(permission)
        val ok = if (any) permissions.any(::next) else permissions.all(::next)
        if (!ok) controller.setToast(deny)
        return ok
    }

    fun downloadLink(url: String, mime: String?, disposition: String?, userAgent: String) {
        if (downloading) return
        downloading = true
        scope.launch {
            controller.setLoadingText("正在下载")
            try {
                // The WebView's user agent and cookies for this URL go with the request, so the
                // server sees the same session.
                val headers = buildMap {
                    put("User-Agent", userAgent)
                    CookieManager.getInstance().getCookie(url)?.let { put("Cookie", it) }
                }
                val download = media.downloadForContainer(url, headers)
                // The response's type wins over the WebView's, and a blank or octet-stream type
                // counts as unknown. For example, octet-stream with report.pdf gives kind null and
                // ext "", so the type comes from mimeOfName on the final name.
                val kind = (download.mime ?: mime)?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                // The name comes from the response's disposition, then the WebView's, then
                // URLUtil's guess from the URL.
                val rawName = WebCapabilities.fileNameFromDisposition(download.disposition ?: disposition)
                    ?: URLUtil.guessFileName(url, disposition, kind)
                val ext = kind?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it).orEmpty() }
                    .orEmpty()
                val file = WebCapabilities.safeFileName(rawName, ext)
                val kindFinal = kind ?: MediaFiles.mimeOfName(file)
                save(
                    file = download.file,
                    name = file,
                    mime = kindFinal,
                )
            } catch (err: CancellationException) {
                // Rethrown so cancellation is not turned into a failure toast by the generic
                // branch below.
                throw err
            } catch (err: MediaException) {
                controller.setToast(err.message)
            } catch (err: IOException) {
                ImLog.sink.log('W', "WebFeatures", "download failed", err)
                controller.setToast("网络不可用，请稍后再试")
            } catch (err: Exception) {
                ImLog.sink.log('W', "WebFeatures", "download failed", err)
                controller.setToast("下载失败")
            } finally {
                // Runs on every path, including cancellation, so the loading text and guard flag
                // never stay set.
                controller.setLoadingText(null)
                downloading = false
            }
        }
    }

    fun onGeolocationPrompt(callback: GeolocationPermissions.Callback, origin: String) {
        scope.launch {
            val permissions = listOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
            )
            val allow = ensure(permissions, "没有定位权限，可以在系统设置里开启", true)
            // The final false asks the WebView not to remember the decision for this origin.
            callback.invoke(origin, allow, false)
        }
    }

    fun onPermissionRequest(request: PermissionRequest, grant: List<String>) {
        scope.launch {
            val allow = ensure(listOf("android.permission.CAMERA"), "没有相机权限，可以在系统设置里开启", false)
            // Only camera permission is checked, but every resource in grant is passed on.
            if (allow) request.grant(grant.toTypedArray()) else request.deny()
        }
    }

    fun saveInline(data: String, p: JsonObject, name: String) {
        scope.launch {
            try {
                // Invalid base64 throws here and ends in the generic failure toast.
                val bytes = Base64.getDecoder().decode(data)
                // Parameters after ';' are dropped, so "text/plain; charset=utf-8" becomes
                // "text/plain" before the extension lookup.
                val type = p.string("mime")
                    ?.substringBefore(';')
                    ?.trim()
                    ?.takeIf(String::isNotBlank)
                val ext = type
                    ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it).orEmpty() }
                    .orEmpty()
                val file = WebCapabilities.safeFileName(name, ext)
                val file2 = media.writeContainerDownload(bytes)
                save(file2, file, type ?: MediaFiles.mimeOfName(file))
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                ImLog.sink.log('W', "WebFeatures", "inline download failed", err)
                controller.setToast("下载失败")
            } finally {
                downloading = false
            }
        }
    }

    /**
     * Publishes the request, then answers the callback once. A cancelled wait or an empty
     * selection is reported as null.
     */
    fun showFileChooser(
        req: FileChooseRequest,
        callback: ValueCallback<Array<Uri>>,
    ) {
        fileChoose = req
        scope.launch {
            val uris = try {
                req.result.await()
            } catch (err: CancellationException) {
                null
            }
            callback.onReceiveValue(
                if (uris.isNullOrEmpty()) null else uris.toTypedArray()
            )
        }
    }

}

/** Answers the page's file chooser with [uris] (null: nothing chosen) and closes the chooser. */
internal fun fileChooserFinish(request: FileChooseRequest, dismiss: () -> Unit, uris: List<Uri>?) {
    request.result.complete(uris)
    dismiss()
}

/** Tells that a file the page downloaded was saved to Downloads, and offers to open it. */
@Composable
fun DownloadedDialog(downloaded: Downloaded, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AskDialog("已保存到下载", downloaded.name, "打开", onConfirm, onDismiss)
}
