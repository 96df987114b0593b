package im.app.ui.assistant

import android.net.Uri
import androidx.compose.runtime.Stable

/** 草稿附件槽: 上传中 url 为空, 上传完成后为平台 url. */
@Stable
data class AttachmentDraft(
    val key: String,
    val kind: String,
    val name: String,
    val size: Long,          // 字节
    val url: String = "",    // 平台 url, 上传完成前为空
    val source: Uri? = null, // 本地预览 Uri
    /** 本地文件路径. */
    val localPath: String = "",
    val width: Int = 0,
    val height: Int = 0,
    /** 音视频时长，毫秒. */
    val duration: Long = 0L,
) {
    /** url 为空即尚未上传完成. */
    val uploading: Boolean get() = url.isEmpty()
}
