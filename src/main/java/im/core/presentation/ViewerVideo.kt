package im.core.presentation

/**
 * 预览器里一个视频条目展示需要的元数据。
 */
data class ViewerVideo(
    val durationMs: Long,
    val size: Long,
    val mime: String,
    val expired: Boolean,
)
