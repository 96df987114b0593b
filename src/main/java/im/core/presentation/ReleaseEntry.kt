package im.core.presentation

/** 版本历史里的一个版本。 */
data class ReleaseEntry(
    val versionCode: Long,
    val versionName: String,
    val forced: Boolean,
    val releasedAt: Long,
    val notes: List<String>,
)
