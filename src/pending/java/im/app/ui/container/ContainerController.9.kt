/*
 * Validates a send-message request held in a JSON object, checks the recipient with a gate and a
 * rate limiter, then queues the text on the account's send queue and turns the awaited outcome
 * into a JsResult. Bad parameters throw ParamException, while gate, limit and send failures come
 * back as JsResult.Err. A second method passes overlay text to the loading object.
 */
package im.app.ui.container

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coil3.size.`_access$long`
import coil3.size.string
import im.app.AccountSession
import im.app.media.CacheSweep
import im.core.jsapi.JsResult
import im.core.jsapi.SendRateLimiter
import im.core.sync.SendChain
import im.core.sync.SendOutcome
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ContainerController(
    val account: AccountSession,
    val gate: SendChain,
    val limiter: SendRateLimiter,
    val loading: CacheSweep,
) {
    /** Text of the toast the container shows. */
    var toast: String? by mutableStateOf(null)

    /**
     * Sends a text message to the single chat named by `cid` and waits for its outcome.
     * Code 1004 means the per-minute send limit was reached.
     */
    @Throws(ParamException::class)
    suspend fun sendMessage(params: JsonObject): JsResult {
        val cid = `_access$long`("cid", params) ?: throw ParamException("cid required")
        val type = string("type", params) ?: "text"
        if (type != "text") throw ParamException("only text messages are supported")
        val text = (params["content"] as? JsonObject)?.let { string("text", it) }
            ?.takeIf { it.isNotBlank() }
            ?: throw ParamException("content.text required")
        // The limit counts code points, not UTF-16 units. A string of 5000 emoji has length 10000
        // but a count of 5000, so it passes.
        if (text.codePointCount(0, text.length) > 5000) {
            throw ParamException("text exceeds 5000 characters")
        }

        // The gate returns an error code when the recipient is not allowed.
        val sendPlan = account.singleChatPeer(cid)
        // The plan is looked up once, before the gate runs, and the lambda returns that same
        // value. Any non-null result is turned into the error code with toInt.
        val recipientError = gate.check(listOf(cid)) { sendPlan }
        if (recipientError != null) {
            return JsResult.Err(recipientError.toInt(), "recipient must come from the picker")
        }
        // The limiter runs only after the gate passes, so a rejected recipient never uses up a
        // permit.
        if (!limiter.tryAcquire(1)) {
            return JsResult.Err(1004, "at most 30 messages per minute")
        }
        val queue = account.client.sendQueue
        val messageId = queue.sendText(cid, text)
        // An Accepted outcome carries no sequence, so it is reported as success with msg_seq 0.
        return when (val outcome = queue.awaitOutcome(messageId, 15000L)) {
            is SendOutcome.Sent -> JsResult.Ok(buildJsonObject { put("msg_seq", outcome.msgSeq) })
            SendOutcome.Accepted -> JsResult.Ok(buildJsonObject { put("msg_seq", 0) })
            is SendOutcome.Failed -> JsResult.Err(outcome.code, "send failed")
        }
    }

    /** Sets the loading overlay text; `null` falls back to the default text. */
    fun setLoadingText(text: String?) {
        // The raw text is stored even when it is null, while roots always gets a value, falling
        // back to keep.
        loading.skipNames = text
        loading.roots.invoke(text ?: loading.keep)
    }
}
