package im.app.ui.report

import android.net.Uri

/** 举报用的证据截图。 */
data class ReportShot(
    /** 截图标识。 */
    val id: String,
    /** 截图文件的 URI。 */
    val uri: Uri,
    /** 截图对应的 key，可为空。 */
    val key: String?,
)
