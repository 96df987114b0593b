/*
 * Lets a hosted app share a card into one or more conversations once the user confirms. shareCard
 * parses the card and gets its targets, either through a picker loop or from ids the send chain
 * gate checks. It then posts a ShareConfirmRequest into the observable shareConfirm state and
 * suspends until that request's result completes with a comment or null. Only one confirm request
 * is live at a time, because replaceShareConfirm ends an older open one by marking it superseded
 * and completing it with null. After confirmation the limiter is charged, each target gets the
 * card plus any comment, and the send outcomes are awaited together to build the JSON reply.
 */
package im.app.ui.container

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.app.AccountSession
import im.core.jsapi.JsResult
import im.core.jsapi.SendRateLimiter
import im.core.model.Message
import im.core.model.SendStatus
import im.core.model.WorkbenchApp
import im.core.protocol.CardContent
import im.core.sync.SendChain
import im.core.sync.SendOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ContainerController(
    val appId: Long,
    val account: AccountSession,
    val scope: CoroutineScope,
    val gate: SendChain,
    val limiter: SendRateLimiter,
) {
    /**
     * Compose snapshot state, so UI reading it recomposes when a request is posted or replaced;
     * null means no confirm sheet is shown.
     */
    var shareConfirm: ShareConfirmRequest? by mutableStateOf(null)

    /** `{card, conversation_ids: long[], comment?}`. Without ids the user picks the targets.
     * Every target and its comment count against the rate limiter. */
    @Throws(ParamException::class)
    suspend fun shareCard(app: WorkbenchApp, obj: JsonObject): JsResult {
        val cardObj = obj["card"] as? JsonObject ?: throw ParamException("card must be an object")
        val card = runCatching {
            CardContent.parse(cardObj)
        }.getOrElse {
            throw ParamException("card is not a valid card")
        }
        // distinct drops repeated ids, so a conversation listed twice gets one card and is charged
        // once.
        val ids = longs("conversation_ids", obj).distinct()

        var comment = string("comment", obj) ?: ""
        val targets: List<ConversationInfo>
        if (ids.isEmpty()) {
            // Dismissing the confirm sheet goes back to the picker.
            while (true) {
                val picked = pickConversations(true, 5, allowSelf = true, allowGroup = true, confirmLabel = "发送给")
                    ?: return cancelled()
                // Both a null and an empty selection end the call as cancelled.
                if (picked.isEmpty()) return cancelled()
                val request = ShareConfirmRequest(app, picked, card, comment)
                replaceShareConfirm(request)
                // A null result means the sheet was dismissed or superseded; any trimmed text,
                // even empty, means the user confirmed.
                val typedComment = awaitOrNull(request.result)?.trim()
                if (typedComment != null) {
                    targets = picked
                    comment = typedComment
                    break
                }
                // A request replaced by a newer one stops here instead of reopening the picker
                // over the newer sheet.
                if (request.superseded) return cancelled()
            }
        } else {
            val peers = ids.associateWith { account.singleChatPeer(it) }
            // A non-null gate code rejects the call before any sheet is shown.
            gate.check(ids) { peers[it] }?.let { code ->
                return JsResult.Err(code.toInt(), "recipients must come from the picker")
            }
            // Validate every requested target exists before any bubble is written.
            val found = ids.map { id ->
                conversationInfo(id) ?: return JsResult.Err(4000, "conversation $id not found")
            }
            val request = ShareConfirmRequest(app, found, card, comment)
            replaceShareConfirm(request)
            // Here a dismissal cancels outright, unlike the picker branch, which loops back.
            comment = awaitOrNull(request.result)?.trim() ?: return cancelled()
            targets = found
        }

        val targetIds = targets.map { it.cid }
        // Three targets with a comment cost 3 * 2 = 6; without a comment they cost 3.
        val cost = targetIds.size * if (comment.isEmpty()) 1 else 2
        // A refusal returns before anything has been enqueued.
        if (!limiter.tryAcquire(cost)) {
            return JsResult.Err(1004, "at most 30 messages per minute")
        }
        val queue = account.client.sendQueue
        val localIds = targetIds.map { conversationId ->
            val financial = cardObj.plus("app_id" to JsonPrimitive(app.appId))
            val messageId = queue.ids.next()
            val localId = queue.enqueue(
                Message(
                    conversationId = conversationId,
                    serverId = 0,
                    seq = 0,
                    clientMsgId = messageId,
                    senderId = queue.selfId,
                    type = "card",
                    contentJson = JsonObject(financial).toString(),
                    replyToClientMsgId = null,
                    status = SendStatus.PENDING,
                    createdAt = System.currentTimeMillis(),
                ),
            )
            // Only the card's localId is tracked, so a failed comment text does not change the
            // reported result.
            if (comment.isNotEmpty()) {
                queue.sendText(conversationId, comment)
            }
            conversationId to localId
        }
        // Outcomes are awaited concurrently, and each result stays paired with its conversation
        // id.
        val outcomes = localIds.map { (conversationId, localId) ->
            scope.async { conversationId to queue.outcomeOf(conversationId, localId) }
        }.awaitAll()
        // The toast shows only when no card failed, but results always list every target.
        if (outcomes.none { it.second is SendOutcome.Failed }) setToast("已发送")
        return ok {
            putJsonArray("results") {
                for ((conversationId, outcome) in outcomes) {
                    addJsonObject {
                        put("conversation_id", conversationId)
                        put("sent", outcome !is SendOutcome.Failed)
                    }
                }
            }
        }
    }

    private fun replaceShareConfirm(request: ShareConfirmRequest) {
        val previous = shareConfirm
        // The identity check keeps the request being posted from cancelling itself, and requests
        // that already completed are left alone.
        if (previous != null && previous !== request && !previous.result.isCompleted) {
            previous.superseded = true
            previous.result.complete(null)
        }
        shareConfirm = request
    }
}
