/*
 * Crops the bitmap into a temp file, gets an upload token, puts the file to object storage and
 * completes the upload. It then sets the profile avatar to the token's file URL and patches the
 * local self record. Returns null on success, or a message to show the user.
 */
package im.app.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import im.app.AccountSession
import im.app.media.MediaException
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CropRect
import im.data.network.ProfileEdit
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

object AvatarUpload {
    suspend fun run(
        context: Context,
        session: AccountSession,
        image: Bitmap,
        rect: CropRect,
    ): String? {
        // Declared outside the try so finally can delete it; it stays null if cropping throws.
        var file: File? = null
        try {
            val prepared = AvatarImages.crop(rect, context, image)
            file = prepared
            val token = session.fileApi.uploadToken("avatar", prepared.name, prepared.length(), "image/jpeg", 0L)
            session.objectStorage.put(token, prepared)
            session.fileApi.complete(token.objectKey)
            session.userApi.updateMe(ProfileEdit(avatar = token.fileUrl))
            // The local copy is patched only when the user row exists.
            session.db.org.user(session.userId)?.let { session.org.upsertSelf(it.copy(avatar = token.fileUrl)) }
            // Launched on the session scope, so it doesn't delay the return; a failed refresh is
            // only logged.
            session.scope.launch {
                runCatching { session.org.refresh() }.onFailure {
                    ImLog.sink.log('W', "AvatarUpload", "org refresh after avatar change failed", it)
                }
            }
            session.graph.requestIdentityRefresh()
            return null
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            ImLog.sink.log('W', "AvatarUpload", "avatar upload failed", e)
            // Codes other than 6000 and 6001 are embedded in the message, e.g. code 42 shows
            // "（42）".
            val message = when (e.code) {
                6000 -> "图片太大，换一张试试"
                6001 -> "不支持这种图片格式"
                else -> "头像没有更新（${e.code}），请稍后再试"
            }
            return message
        } catch (e: MediaException) {
            ImLog.sink.log('W', "AvatarUpload", "avatar upload failed", e)
            return e.message ?: "无法读取图片"
        } catch (e: Exception) {
            ImLog.sink.log('W', "AvatarUpload", "avatar upload failed", e)
            return "网络不可用，头像没有更新"
        } finally {
            // The cropped temp file is removed on every path.
            file?.delete()
        }
    }
}
