/*
 * Turns a message as the server sends it into the local model: the JSON content is kept as its
 * text, a missing signature as an empty one, and the server time doubles as the creation time.
 */
package im.core.sync

import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.protocol.ServerMessage

fun ServerMessage.toLocal(): Message = Message(
    cid = cid,
    msgSeq = msgSeq,
    msgId = msgId,
    clientMsgId = clientMsgId,
    senderId = senderId,
    type = type,
    content = content.toString(),
    mentionIds = mentionIds,
    replyToSeq = replyToSeq,
    status = MessageStatus.of(status),
    sendStatus = SendStatus.SENT,
    ts = ts,
    createdAt = ts,
    sig = sig.orEmpty(),
)
