package im.app.ui.container

import kotlinx.coroutines.CompletableDeferred

/** 选会话请求(多选, 最多 maxCount)。 */
class ConversationPickRequest(
    val multiple: Boolean,
    val maxCount: Int,
    val allowGroup: Boolean,
    val allowUser: Boolean,
    val title: String,
    val preselected: List<PickTarget>,
    /** 是否包含"文件传输助手"。 */
    val fileHelper: Boolean,
) {
    /** 选择结果。 */
    val result: CompletableDeferred<List<PickTarget>?> = CompletableDeferred()
}
