/*
 * When invoked, copies the captured text to the system clipboard and shows a fixed toast. classId
 * only changes the clip label: 0 and 1 choose their own labels, and any other id uses the message
 * label.
 */
package im.app.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import im.app.ui.components.Toasts

class MeDrawerSyntheticLambda4(
    @JvmField val context: Context,
    @JvmField val text: String?,
    @JvmField val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Copies the text to the clipboard under a label chosen by classId.
        when (classId) {
            0 -> {
                context.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("tenant_no", text))
                Toasts.show("已复制")
            }
            1 -> {
                context.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("chat_record", text))
                Toasts.show("已复制")
            }
            else -> {
                context.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("message", text))
                Toasts.show("已复制")
            }
        }
        // Each branch replaces whatever primary clip the clipboard held before.
        return Unit
    }
}
