/*
 * Deletes a download's saved file, always drops its record, and reports whether the disk delete
 * worked.
 */
package im.app.ui.me

import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.media.deleteSaved
import im.app.ui.components.Toasts
import im.core.presentation.DownloadRecord

/** 删除磁盘文件并移除下载记录。 */
suspend fun deleteDownloadRecord(
    sp: MediaFiles,
    record: DownloadRecord,
    account: AccountSession,
) {
  // A file that is already gone counts as deleted, so deleteSaved runs only when the file exists.
  val ok =
      !sp.savedExists(record.loc) ||
          sp.deleteSaved(record.loc)
  account.downloads.remove(record.id)
  Toasts.show(if (ok) "已删除" else "文件没能删除，已从列表移除")
}
