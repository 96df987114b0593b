/*
 * Fits `AvatarUpload.run` to the (Context, Bitmap, CropRect?) upload signature by binding the
 * account session and inserting it as the second argument.
 */
package im.app.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import im.app.AccountSession
import im.core.presentation.CropRect

internal class AvatarCropUploadLambda(
    private val account: AccountSession,
) : suspend (Context, Bitmap, im.core.presentation.CropRect?) -> String? {
    override suspend fun invoke(
        p1: Context,
        p2: Bitmap,
        p3: CropRect?,
    ) = im.app.ui.avatar.AvatarUpload.run(p1, account, p2, p3!!)
}
