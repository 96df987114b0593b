/*
 * Wraps a group as a no-argument action that opens its chat by cid.
 */
package im.app.ui.group

import im.core.model.GroupInfo

/** 打开该群的会话。 */
private class GroupOpenChatAction(
    private val openChat: (Long) -> Unit,
    private val group: GroupInfo,
) : () -> Unit {
    override fun invoke() {
        openChat(group.cid)
    }
}
