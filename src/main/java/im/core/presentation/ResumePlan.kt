/*
 * The three ways to start a download. Only Range carries data: the byte offset to resume from.
 */
package im.core.presentation

/** 按本地 `.part` 文件决定怎样开始下载。 */
sealed interface ResumePlan {
    data object Fresh : ResumePlan
    data object Verify : ResumePlan
    data class Range(val offset: Long) : ResumePlan
}
