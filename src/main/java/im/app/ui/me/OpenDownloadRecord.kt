/*
 * Opens an in-app preview for a download whose saved file still exists. Otherwise it records the
 * download in missing.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState

import im.app.media.MediaFiles
import im.app.ui.media.FilePreviewArgs
import im.core.presentation.DownloadRecord
import im.core.protocol.FileContent

/** 打开已落盘文件的预览；文件已不在时记入 missing。 */
suspend fun openDownloadRecord(
    sp: MediaFiles,
    record: DownloadRecord,
    filePreview: (FilePreviewArgs) -> Unit,
    missing: MutableState<Any?>,
) {
  if (!sp.savedExists(record.loc)) {
    missing.value = record
    return
  }
  // The record's url, name, size and mime are serialized into a FileContent JSON descriptor for
  // the preview.
  val desc = FileContent(record.url, record.name, record.size, record.mime).toJson().toString()
  filePreview(FilePreviewArgs(0L, 0L, 0L, record.at, desc, local = record.loc))
}
