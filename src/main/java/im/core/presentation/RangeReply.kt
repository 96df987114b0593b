/*
 * The ways a resumed download can go after the server replies. Only Append carries data: the
 * offset to continue writing from.
 */
package im.core.presentation

/** 续传下载时服务端回复的分类，见 [AppUpdate.rangeReply]。 */
sealed interface RangeReply {
    /** 从 [offset] 接着写。 */
    data class Append(val offset: Long) : RangeReply
    data object Restart : RangeReply
    data object Complete : RangeReply
    data object Discard : RangeReply
    data object Fail : RangeReply
}
