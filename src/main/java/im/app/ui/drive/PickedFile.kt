package im.app.ui.drive

import android.net.Uri

/** 用户选中的一个本地文件。 */
data class PickedFile(val uri: Uri, val name: String, val size: Long)
