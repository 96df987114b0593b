package im.app.ui.chat

import im.core.protocol.Mention

/** Sends text through the account's send queue; mentions are only passed on for groups. */
internal suspend fun sendText(
    model: ChatViewModel,
    body: String,
    isGroup: Boolean,
    mentions: ArrayList<Mention>,
    replyTo: Long,
) = model.account.client.sendQueue
    .sendText(model.cid, body, if (isGroup) mentions else emptyList(), replyTo)
