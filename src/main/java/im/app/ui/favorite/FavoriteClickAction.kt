/*
 * Turns a tap on a favorite into exactly one call of onAction, with the payload chosen by classId.
 */
package im.app.ui.favorite

import im.app.ui.media.FilePreviewArgs
import im.core.model.Favorite

/** 点击分发：classId 为 0 时传收藏内容，否则传文件预览参数。 */
internal class FavoriteClickAction(
    private val onAction: (Any) -> Unit,
    private val favorite: Favorite,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // onAction takes Any, so the receiver must check the type: a content value for 0, or a
        // FilePreviewArgs for any other value, such as 3.
        when (classId) {
            0 -> onAction(favorite.content)
            else -> onAction(
                FilePreviewArgs(
                    favorite.cid, favorite.msgSeq, favorite.senderId, favorite.ts,
                    favorite.content, convName = favorite.convName,
                    senderName = favorite.senderName,
                ),
            )
        }
    }
}
