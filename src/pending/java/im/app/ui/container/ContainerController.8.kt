package im.app.ui.container

import android.Manifest
import android.os.Build
import android.webkit.CookieManager
import coil3.size.string
import im.app.AppGraph
import im.core.jsapi.AlbumSave
import im.core.jsapi.JsResult
import im.core.jsapi.UrlGuard
import im.core.model.ImLog
import im.core.model.WorkbenchApp
import java.io.IOException
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class ContainerController(
    val graph: AppGraph,
    val files: HostFiles,
    val web: WebFeatures,
    var userAgent: () -> String,
) {
    suspend fun saveImageToPhotosAlbum(app: WorkbenchApp, params: JsonObject?): JsResult {
        val urlStr = params.string("url")?.takeIf { it.isNotBlank() }
            ?: throw ParamException("url required")
        val curA = app

        // Resolve the image source from the `url` param: an inline png / jpeg data URL, an
        // attachment under fileBaseUrl, a signed URL under one of the sign bases, or a link
        // whose domain is on the app's whitelist.
        val base = graph.fileBaseUrl
        val signBases = graph.fileSignBaseUrls
        val source = when {
            urlStr.startsWith("data:", ignoreCase = true) -> {
                val comma = urlStr.indexOf(',')
                if (comma < 0) return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                val mime = urlStr.substring(5, comma).trim().lowercase()
                val outMime = when (mime) {
                    "image/png;base64" -> "image/png"
                    "image/jpeg;base64", "image/jpg;base64" -> "image/jpeg"
                    else -> return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                }
                val b64 = urlStr.substring(comma + 1)
                if (b64.isEmpty()) return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                val pad = b64.length - b64.trimEnd('=').length
                val estBytes = (b64.length.toLong() / 4) * 3 + (if (b64.length % 4 == 0) 0 else b64.length % 4 - 1) - pad
                if (estBytes > 20L * 1024 * 1024) return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                AlbumSave.Source.Data(outMime, b64)
            }
            else -> {
                val parsed = runCatching { URI(urlStr) }.getOrNull()
                    ?: return JsResult.Err(7007, "url not in the domain whitelist")
                val scheme = parsed.scheme?.lowercase()
                val plainHttps = scheme == "https" && parsed.host != null && parsed.rawUserInfo == null
                if (plainHttps &&
                    !base.isNullOrEmpty() && urlStr.startsWith(base) && urlStr.let {
                        val path = it.substring(base.length); path.isNotEmpty() && !path.contains('?') && !path.contains('#') && ".." !in path
                    }) {
                    // Attachment: a relative path under fileBaseUrl without query or fragment.
                    AlbumSave.Source.Attachment(urlStr)
                } else if (plainHttps &&
                    signBases.any { b -> b.isNotEmpty() && urlStr.startsWith(b) && urlStr.length > b.length && urlStr.substring(b.length).contains('?') }) {
                    // Signed URL: a sign base followed by a path with a query string.
                    AlbumSave.Source.Signed(urlStr)
                } else if (UrlGuard.allowed(urlStr, curA.domainWhitelist)) {
                    AlbumSave.Source.Link(urlStr)
                } else {
                    return JsResult.Err(7007, "url not in the domain whitelist")
                }
            }
        }

        // Below Android 10 saving to the album needs the storage permission.
        if (Build.VERSION.SDK_INT <= 28) {
            val granted = web.ensure(
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                "没有存储权限，无法保存图片",
                false,
            )
            if (!granted) return JsResult.Err(7002, "storage permission denied")
        }

        val media = graph.media
        setLoadingText("正在保存")
        try {
            val file = try {
                when (source) {
                    is AlbumSave.Source.Data ->
                        withContext(Dispatchers.IO) {
                            media.writeContainerDownload(
                                Base64.getMimeDecoder().decode(source.base64))
                        }
                    is AlbumSave.Source.Attachment -> {
                        val name = urlStr.substringAfterLast('/')
                        media.download(urlStr, name)
                    }
                    is AlbumSave.Source.Link ->
                        withContext(Dispatchers.IO) {
                            media.downloadForContainer(
                                urlStr, buildMap {
                                    userAgent().takeIf { it.isNotEmpty() }?.let { put("User-Agent", it) }
                                    CookieManager.getInstance().getCookie(urlStr)?.let { value ->
                                        put("Cookie", value)
                                    }
                                })
                        }.file
                    is AlbumSave.Source.Signed ->
                        // Signed URLs are downloaded without extra headers.
                        withContext(Dispatchers.IO) {
                            media.downloadForContainer(urlStr, emptyMap())
                        }.file
                    is AlbumSave.Source.Rejected -> error("rejected above")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "Container", "download image for album failed", e)
                return JsResult.Err(1006, "download failed")
            }
            // Only files recognised as gallery images are saved.
            if (!withContext(Dispatchers.IO) { media.isGalleryImage(file) }) {
                return JsResult.Err(1006, "not an image")
            }
            val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            try {
                media.saveToGallery(file, name)
            } catch (e: IOException) {
                ImLog.sink.log('W', "Container", "save to gallery failed", e)
                return JsResult.Err(1006, "save failed")
            }
            setToast("已保存到相册")
            return ok()
        } finally {
            setLoadingText(null)
        }
    }
}
