/*
 * Provides fixed status-page bodies for the file preview, each showing a single message through
 * StatusText inside a column.
 */
package im.app.ui.media

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Status page contents for [FilePreview]. */
internal class FilePreviewLambda {
    companion object {
        internal val EXPIRED: @Composable ColumnScope.() -> Unit = {
            StatusText("文件已过期或已被清理")
        }
        /**
         * Shown when the file exists but cannot be previewed here.
         */
        internal val NOT_SUPPORTED: @Composable ColumnScope.() -> Unit = {
            StatusText("暂不支持预览此文件，可用其他应用打开")
        }
        internal val DELETED: @Composable ColumnScope.() -> Unit = {
            StatusText("文件已被删除或移动")
        }
        /**
         * Renders the same text as EXPIRED, but it is a separate instance that callers can
         * reference on its own.
         */
        internal val EXPIRED_FALLBACK: @Composable ColumnScope.() -> Unit = {
            StatusText("文件已过期或已被清理")
        }
    }
}
