/*
 * Revokes a chat message through the account's send queue and turns the result into user feedback.
 * A set of local IDs keeps the same message from being revoked twice at once. On success, your own
 * text message is refilled into the input. On failure, the error code becomes a notice string.
 */
package im.app.ui.chat

import androidx.lifecycle.viewModelScope


import im.core.model.Message
import im.core.sync.RevokeResult

import kotlinx.coroutines.launch

fun ChatViewModel.revoke(message: Message) {
        // A second call for a message that is still being revoked returns at once, so only one
        // request per local ID is in flight.
        if (message.localId in revoking) return
        revoking.add(message.localId)
        viewModelScope.launch {
            try {
                val outcome = account.client.sendQueue.revoke(cid, message.msgSeq)
                val msg = message
                val mine = msg.senderId == selfId
                // The sender check also picks which time-limit message a failure shows.
                when (outcome) {
                    is RevokeResult.Success -> {
                        // 撤回自己的文本消息后回填其内容。
                        if (msg.type == "text" && mine) refill.value = refillOf(msg)
                    }
                    is RevokeResult.Failed -> {
                        val code = outcome.code
                        val reason = when (code) {
                            4004 -> if (mine) "超过 2 分钟的消息不能撤回" else "超过 24 小时的消息不能撤回"
                            4003 -> "消息不存在或已撤回"
                            5001 -> "群所属企业已停用，不能撤回"
                            4001 -> "你已不在该群聊中"
                            4005 -> "没有权限撤回这条消息"
                            1004 -> "操作太频繁，请稍后再试"
                            -1   -> "网络不可用，撤回失败"
                            else -> "撤回失败，请稍后再试（${code}）"
                        }
                        notice.setValue(reason)
                    }
                }
            } finally {
                // Runs even if the revoke call throws, so the message can be revoked again later.
                revoking.remove(message.localId)
            }
        }
    }
