/*
 * Connects a script's image-picking call to Compose UI state. chooseImage publishes an
 * ImagePickRequest in the observable imagePick field and suspends until the UI completes that
 * request's result. It then prepares the picked images and registers each file with files, so the
 * caller gets references rather than raw paths.
 */
package im.app.ui.container

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coil3.size.prim
import coil3.size.strings
import im.core.jsapi.JsResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import java.io.File

class ContainerController(
    val path: String,
    val files: HostFiles,
) {
    /**
     * The UI observes this and completes result to resume chooseImage; only one request is pending
     * at a time.
     */
    var imagePick: ImagePickRequest? by mutableStateOf(null)

    /**
     * chooseImage: open the image picker, wait until the selection is confirmed (or dismissed),
     * then prepare the picked images (optionally compressed) and register each with [files].
     * A loading hint covers the preparation. A 1006 envelope when the images cannot be read.
     */
    @Throws(ParamException::class)
    suspend fun chooseImage(params: JsonObject): JsResult {
        // A missing or non-integer count becomes 9, and values are clamped, so 0 gives 1 and 20
        // gives 9.
        val count = (prim("count", params)?.intOrNull ?: 9).coerceIn(1, 9)
        // An absent or empty source list allows both camera and album; sources with neither are
        // rejected below.
        val sources = strings("source", params).ifEmpty { listOf("camera", "album") }.toSet()
        val camera = "camera" in sources
        val album = "album" in sources
        val request = ImagePickRequest(count, camera, album)
        if (!camera && !album) {
            throw ParamException("source must contain camera or album")
        }
        // A request that is still open is completed with null, so the earlier caller returns
        // cancelled instead of hanging.
        imagePick?.let { previous ->
            if (previous !== request) previous.result.complete(null)
        }
        imagePick = request
        // A dismissed picker gives null here and ends as a cancellation, not an error.
        val picked = awaitOrNull(request.result) ?: return cancelled()
        // Any picks beyond count are dropped.
        val uris = picked.take(count)
        if (uris.isEmpty()) return cancelled()
        val compress = prim("compress", params)?.booleanOrNull ?: true
        setLoadingText("")
        try {
            val prepared =
                DeviceLocation.prepareAll(uris) { uri ->
                    prepareImage(uri, compress)
                }
            if (prepared == null) {
                setToast("图片读取失败，请换一张")
                return JsResult.Err(1006, "cannot read the image")
            }
            val images =
                prepared.map { image ->
                    // Outputs ending in .jpg are always reported as image/jpeg.
                    val mime =
                        if (image.path.endsWith(".jpg")) "image/jpeg"
                        else mimeOf(image.path)
                    val ref = files.register(File(image.path), mime)
                    buildJsonObject {
                        put("path", ref)
                        put("width", image.width)
                        put("height", image.height)
                        put("size", image.size)
                    }
                }
            return JsResult.Ok(buildJsonObject { put("images", JsonArray(images)) })
        } finally {
            // Runs on every exit, so the loading hint is also cleared after the 1006 return or a
            // thrown exception.
            setLoadingText(null)
        }
    }

}
