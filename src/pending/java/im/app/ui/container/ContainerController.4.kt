/*
 * Turns a web container's video request into a host file and answers conversation lookups from the
 * account database. chooseVideo parses its JSON options, may publish a source request and then a
 * pick request through observable Compose state, and suspends until the UI completes each
 * request's result. The picked or recorded file is checked for size, probed, and registered with
 * HostFiles, whose id goes back in the result. The two state fields are shared between the
 * suspended call and the UI, and a newer request completes any older pending one with null.
 */
package im.app.ui.container

import android.Manifest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import im.app.AccountSession
import im.app.AppGraph
import im.app.media.MediaException
import im.core.jsapi.JsResult
import im.core.jsapi.VideoChoice
import im.core.model.ConvType
import im.core.model.ImLog
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

class ContainerController(
    val graph: AppGraph,
    val account: AccountSession,
    val files: HostFiles,
    val web: WebFeatures
) {
    /**
     * Holds the source question the UI must answer; its result completes with true for camera,
     * false for album, or null for cancel.
     */
    var videoSource by mutableStateOf<VideoSourceRequest?>(null)
    var videoPick by mutableStateOf<VideoPickRequest?>(null)

    /**
     * Lets the user record or pick a video of at most 100 MB and registers it as a host file.
     *
     * `source` may list `camera` and/or `album` (both when missing or empty); `max_duration` is in
     * seconds, defaults to 60 and is clamped to [1, 300].
     */
    @Throws(ParamException::class)
    suspend fun chooseVideo(params: JsonObject): JsResult {
        // Any malformed input makes this block yield null, which becomes the ParamException below
        // instead of a partial set of options.
        val choice: VideoChoice.Options? = run {
            val sources = when (val sourceElement = params["source"]) {
                // A missing or null source yields an empty list, so both sources are offered; a
                // non-string item rejects the whole request.
                null, is JsonNull -> emptyList()
                is JsonArray -> sourceElement.map { item ->
                    (item as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@run null
                }
                else -> return@run null
            }
            val requested = sources.ifEmpty { listOf("camera", "album") }
            val camera = requested.contains("camera")
            val album = requested.contains("album")
            // A list of only unknown names, such as ["video"], selects neither source and is
            // rejected.
            if (!camera && !album) return@run null
            val maxDuration = when (val durationElement = params["max_duration"]) {
                null, is JsonNull -> 60.0
                is JsonPrimitive -> {
                    // String durations are trimmed before parsing, so " 30 " reads as 30.0; a
                    // boolean primitive gives no double and is rejected.
                    val parsed = if (durationElement.isString) {
                        durationElement.content.trim().toDoubleOrNull()
                    } else {
                        durationElement.doubleOrNull
                    }
                    // NaN and infinite values are rejected, not clamped.
                    parsed?.takeIf { it.isFinite() } ?: return@run null
                }
                else -> return@run null
            }
            // The duration is rounded before clamping: 0.4 becomes 0 and then 1, 12.5 becomes 13,
            // and 1000 becomes 300.
            VideoChoice.Options(Math.round(maxDuration).coerceIn(1L, 300L).toInt(), camera, album)
        }
            ?: throw ParamException("source must contain camera or album; max_duration must be a number")

        var useCamera = choice.camera
        if (choice.camera && choice.album) {
            // Both sources are allowed: let the user decide which one.
            val ask = VideoSourceRequest()
            // Completing the earlier request with null lets its waiting caller return cancelled
            // instead of waiting for ever.
            videoSource?.takeUnless { it === ask }?.result?.complete(null)
            videoSource = ask
            // A null answer from the UI ends the call before any permission prompt or capture.
            val picked = awaitOrNull(ask.result) ?: return cancelled()
            useCamera = picked
        }

        if (useCamera
            && !web.ensure(
                listOf(Manifest.permission.CAMERA),
                "没有相机权限，可以在系统设置里开启",
                false,
            )
        ) {
            return JsResult.Err(7002, "camera permission denied")
        }

        val maxDuration = choice.maxDurationSec
        // Only camera capture needs a target file and its content URI; album picks pass null.
        val captureTarget = if (useCamera) {
            // The camera app writes into this file, exposed through our FileProvider.
            val media = graph.media
            val file = File(media.cameraDir, "${UUID.randomUUID()}.mp4")
            file to FileProvider.getUriForFile(media.context, media.authority, file)
        } else null

        val pick = VideoPickRequest(useCamera, maxDuration, captureTarget)
        // Same hand-over as for the source question: an earlier pick still pending is completed
        // with null.
        videoPick?.takeUnless { it === pick }?.result?.complete(null)
        videoPick = pick

        val outcome = awaitOrNull(pick.result) ?: return cancelled()
        // The loading text stays set while importing and probing, and the finally block clears it
        // on every exit, early returns included.
        setLoadingText("")
        try {
            val captured = when (outcome) {
                VideoPickResult.Unavailable ->
                    return JsResult.Err(
                        1006,
                        if (useCamera) "no camera app" else "no gallery app",
                    ).also {
                        setToast(if (useCamera) "没有可以录像的相机应用" else "没有可用的相册应用")
                    }

                is VideoPickResult.Captured -> outcome.file

                is VideoPickResult.Picked -> graph.media.importContainerVideo(outcome.uri)
            }

            // A null file comes from an import that gave nothing; it is treated like an oversized
            // video, and any file over 104857600 bytes is deleted first.
            if (captured == null || captured.length() > 104857600L) {
                captured?.delete()
                setToast("视频太大，请重新拍一段短一点的")
                return JsResult.Err(6000, "video exceeds 100 MB")
            }

            val prepared = graph.media.probeVideo(captured)
            val fid = files.register(prepared.file, prepared.mime)
            return ok {
                put("id", fid)
                put("duration", prepared.duration)
                put("thumb_image", prepared.cover.toDataUrl())
                put("thumb_image_width", prepared.cover.width)
                put("thumb_image_height", prepared.cover.height)
            }
        } catch (e: MediaException) {
            ImLog.sink.log('W', "Container", "read video failed", e)
            setToast("无法读取这个视频")
            return JsResult.Err(1006, "cannot read the video")
        } finally {
            setLoadingText(null)
        }
    }

    suspend fun conversationInfo(id: Long): ConversationInfo? {
        val db = account.db
        // An unknown conversation id gives null rather than a placeholder.
        val c = db.conversations.get(id) ?: return null
        return if (c.type == ConvType.GROUP) {
            val g = db.groups.get(c.groupId)
            // A group row that cannot be found still yields an entry, with a default name and a
            // member count of 0.
            ConversationInfo(id, 2, g?.name ?: "群聊", "", g?.memberCount ?: 0, 0, false)
        } else {
            val myId = account.userId
            // The check needs a known user id, so an id of 0 or less never matches a self chat.
            if (myId > 0 && c.type == ConvType.SINGLE && c.peerId == myId) {
                // A chat with oneself is shown as the file transfer helper.
                return ConversationInfo(id, 1, "文件传输助手", "", 1, c.peerId, true)
            }
            // The in-memory user map is tried first and the org table only on a miss; if both
            // miss, name and avatar are empty.
            val u = account.users.value[c.peerId] ?: db.org.user(c.peerId)
            ConversationInfo(
                id,
                1,
                u?.name ?: "",
                u?.avatar ?: "",
                2,
                c.peerId,
                false,
            )
        }
    }
}
