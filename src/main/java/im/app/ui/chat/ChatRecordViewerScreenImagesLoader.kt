/*
 * Loads a chat record and writes its viewer images into a Compose state; this function always
 * writes a non-null list.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.presentation.ChatRecords
import im.core.presentation.ViewerImage

/** 查询合并转发里的所有图片附件；记录加载不到时为空列表。 */
internal suspend fun loadChatRecordImages(
    account: AccountSession,
    ref: ChatRecordRef,
    images: MutableState<List<ViewerImage>?>,
) {
    val content = loadChatRecord(account, ref)
    // Only the second element of the viewerImages pair is used, and a null there also becomes an
    // empty list.
    images.value = if (content == null) emptyList() else ChatRecords.viewerImages(content).second ?: emptyList()
}
