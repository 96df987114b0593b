/*
 * Shares a saved download with another app through the system chooser and grants read access to
 * its URI. If the file is gone, it records it in missing instead.
 */
package im.app.ui.me

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.app.ui.components.start
import im.core.presentation.DownloadRecord

/** 下载行动作：文件仍在 → 通过系统分享打开；文件已不在 → 记入 missing。 */
suspend fun openDownloadedFile(
    sp: MediaFiles,
    record: DownloadRecord,
    context: Context,
    missing: MutableState<Any?>,
) {
  if (!sp.savedExists(record.loc)) {
    missing.value = record
    return
  }
  try {
    val mime = record.mime.ifBlank { "*/*" }
    val send =
        Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, sp.savedUri(record.loc))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets the chooser launch even from a non-Activity context.
    start(context, Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  } catch (e: ActivityNotFoundException) {
    Toasts.show("没有可以打开该文件的应用")
  } catch (e: Exception) {
    Toasts.show("文件已被删除或移动")
  }
}
