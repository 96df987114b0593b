/*
 * Turns the file path into a Uri for detectImage and returns the text of the first code; a null
 * scan or an empty code list gives null.
 */
package im.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import im.app.ui.container.detectImage
import java.io.File

/** 本地识别图片里的二维码或条形码；识别不到返回 null。 */
internal suspend fun detectQrText(
    context: Context,
    file: File,
): String? {
    val scan = detectImage(context, Uri.fromFile(file), listOf("qr", "barcode"))
    // 只要文本，识别时生成的位图直接回收
    scan?.image?.asAndroidBitmap()?.recycle()
    // 取第一个识别到的码
    return (scan?.codes?.firstOrNull())?.text
}
