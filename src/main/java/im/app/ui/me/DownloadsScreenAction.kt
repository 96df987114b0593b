/*
 * Implements a click handler with two modes chosen by classId, reading its inputs from untyped
 * fields. Mode 0 opens a download record's preview in a coroutine. Mode 1 handles a tap on a drive
 * node.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState

import im.app.media.MediaFiles
import im.app.ui.drive.DriveNav
import im.app.ui.drive.openDriveFile
import im.app.ui.media.FilePreviewArgs
import im.core.presentation.DownloadRecord
import im.core.protocol.DriveNode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DownloadsScreenAction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val filePreview: (FilePreviewArgs) -> Unit,
    private val missing: MutableState<Any?>,
    private val classId: Int,
) : () -> Unit {

  /** classId=0：打开下载记录，文件已不在时记入 missing。 */
  /** classId=1：网盘节点点击——多选时切换选中，否则文件夹进入、文件按类型打开。 */
  override fun invoke() {
    when (classId) {
      0 -> {
        val record = first as DownloadRecord
        val scope = second as CoroutineScope
        val missing = missing
        val filePreview = filePreview
        val sp = third as MediaFiles
        // The open runs on the given scope because openDownloadRecord suspends. A missing file is
        // reported through missing.
        scope.launch { openDownloadRecord(sp, record, filePreview, missing) }
      }
      else -> {
        val n = second as DriveNode
        val selected = first as Set<Long>?
        val missing = missing
        val filePreview = filePreview
        val nav = third as DriveNav
        // A null set means multi-select is off.
        if (selected != null) {
          // Example: with selected {4, 7}, tapping node 7 gives {4}, and tapping node 9 gives {4,
          // 7, 9}.
          val newSelected =
              if (selected.contains(n.nodeId)) selected - n.nodeId else selected + n.nodeId
          // In this mode the missing field holds the multi-select set, so writing it replaces the
          // selection.
          val file = missing
          file.value = newSelected
        } else if (n.isFolder) nav.openFolder(n) else openDriveFile(filePreview, n)
      }
    }
  }
}
