/*
 * Turns reply and mark-read notification actions into a NotifyReply.Decision by checking that the
 * logged-in, unclosed account matches the intent's uid. Problem decisions are handled on the spot.
 * Everything else runs on the account's own scope under goAsync: queue any reply text, cancel the
 * notification, finish the broadcast, then mark the conversation read.
 */
package im.app.notify

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

import im.app.AppGraph
import im.app.ImApplication
import im.core.model.ImLog
import im.core.presentation.NotifyReply

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** 消息通知的「回复 / 标为已读」动作。 */
class MessageActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "im.app.notify.REPLY",
            "im.app.notify.MARK_READ" -> Unit
            else -> return
        }
        val cid = intent.getLongExtra("im.app.notify.CID", 0L)
        val uid = intent.getLongExtra("im.app.notify.UID", 0L)
        val notificationId = intent.getIntExtra("im.app.notify.NOTIFICATION_ID", 0)
        // Missing extras default to zero, so a missing or non-positive conversation id drops the
        // broadcast.
        if (cid <= 0L) return
        val graph = (context.applicationContext as ImApplication).graph
        val auth = graph.auth.value as? AppGraph.AuthState.LoggedIn
        val account = auth?.account?.takeIf { !it.isClosed() }
        // MARK_READ yields null when the account matches uid, which skips sending and goes
        // straight to cancel and mark read.
        val decision: NotifyReply.Decision? = when (intent.action) {
            "im.app.notify.REPLY" -> {
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_REPLY)
                // With no open account, account?.userId is null and never equals the Long uid, so
                // the reply counts as OtherIdentity.
                if (account?.userId == uid) {
                    val trimmed = text?.toString()?.trim() ?: ""
                    // 5000 emoji take 10000 UTF-16 chars but only 5000 code points, so they are
                    // still sent.
                    when {
                        trimmed.isEmpty() -> NotifyReply.Decision.Empty
                        // 按码点计长度，超过 5000 不从通知里发送
                        trimmed.codePointCount(0, trimmed.length) > 5000 -> NotifyReply.Decision.TooLong
                        else -> NotifyReply.Decision.Send(trimmed)
                    }
                } else {
                    NotifyReply.Decision.OtherIdentity
                }
            }
            else -> if (account != null && account.userId == uid) null else NotifyReply.Decision.OtherIdentity
        }
        if (decision == NotifyReply.Decision.OtherIdentity) {
            MessageNotifications.showActionProblem(
                context,
                notificationId,
                cid,
                "\u5df2\u5207\u6362\u5230\u522b\u7684\u8eab\u4efd\u6216\u9000\u51fa\u767b\u5f55\uff0c\u6ca1\u6709\u53d1\u51fa",
            )
            return
        }
        if (decision == NotifyReply.Decision.TooLong) {
            MessageNotifications.showActionProblem(
                context,
                notificationId,
                cid,
                "\u5185\u5bb9\u592a\u957f\uff0c\u6ca1\u6709\u53d1\u51fa\uff0c\u8bf7\u6253\u5f00\u897f\u514b\u5154\u53d1\u9001",
            )
            return
        }
        if (decision == NotifyReply.Decision.Empty) {
            // Zero means no notification id was passed, so there is nothing to cancel.
            if (notificationId != 0) {
                context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
            }
            return
        }
        // Send and null decisions only arise with a matching account, so this just narrows account
        // to non-null.
        account ?: return
        // Keeps the broadcast alive past onReceive until pending.finish is called.
        val pending = goAsync()
        // 用会话自己的 scope 发送与标已读。
        account.scope.launch {
            try {
                try {
                    if (decision is NotifyReply.Decision.Send) {
                        account.client.sendQueue.sendText(cid, decision.text)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "MessageAction", "reply cid=$cid not queued", e)
                } finally {
                    if (notificationId != 0) {
                        context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
                    }
                }
            } finally {
                // Finishing here, before marking read, leaves mark-read running on the account
                // scope alone.
                pending.finish()
            }
            try {
                account.markConversationRead(cid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "MessageAction", "mark read cid=$cid failed", e)
            }
        }
    }

    companion object {
        /** The RemoteInput key of the reply typed in the notification. */
        const val KEY_REPLY = "im.app.notify.REPLY_TEXT"
    }
}
