package im.app.wechat

import android.content.Context
import com.jk.im.R
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import im.core.jsapi.JsResult
import im.core.jsapi.WeChatPay
import im.core.model.ImLog
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The WeChat open SDK: one request at a time waits in [pending] until WXEntryActivity hands back
 * WeChat's response, or until the app returns to the foreground without one ([onHost]).
 */
object WeChat {
    /** A request sent to WeChat: its transaction id, its command type and the waiting caller. */
    class Pending(val id: String, val type: Int, val cont: Continuation<Delivery>)

    sealed interface Delivery {
        /** WeChat answered. */
        data class Got(val resp: BaseResp) : Delivery

        /** The user came back to the app without WeChat answering. */
        data object Back : Delivery
    }

    val lock = Any()

    /** Guarded by [lock]. */
    var pending: Pending? = null

    /** Set after a mini program was launched, so WXEntryActivity still forwards its callback. */
    @Volatile var launchedMiniProgram = false

    @Volatile var api: IWXAPI? = null

    /** Set when the app left the foreground while a request waited. */
    private var leftWhilePending = false

    /** Host lifecycle: a request still waiting when the app comes back is answered with [Delivery.Back]. */
    fun onHost(event: WeChatPay.HostEvent) {
        val back = synchronized(lock) {
            when (event) {
                WeChatPay.HostEvent.STOPPED -> {
                    leftWhilePending = pending != null
                    null
                }
                WeChatPay.HostEvent.RESUMED -> {
                    val waiting = pending.takeIf { leftWhilePending }
                    leftWhilePending = false
                    if (waiting != null) pending = null
                    waiting
                }
                else -> null
            }
        }
        back?.cont?.resume(Delivery.Back)
    }

    private fun apiFor(context: Context, appId: String): IWXAPI = synchronized(lock) {
        api ?: WXAPIFactory.createWXAPI(context.applicationContext, appId, true).also {
            it.registerApp(appId)
            api = it
        }
    }

    /** Asks WeChat for a login code (snsapi_userinfo) for [appId]. */
    suspend fun auth(context: Context, appId: String): WeChatPay.AuthOutcome {
        val wx = apiFor(context, appId)
        if (!wx.isWXAppInstalled) return WeChatPay.AuthOutcome.Err(7017, "wechat not installed")
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = UUID.randomUUID().toString()
            transaction = UUID.randomUUID().toString()
        }
        return when (val d = send(req.transaction, req.type) { wx.sendReq(req) }) {
            is Delivery.Got -> {
                val resp = d.resp
                if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp is SendAuth.Resp) WeChatPay.AuthOutcome.Ok(resp.code)
                else WeChatPay.AuthOutcome.Err(resp.errCode, resp.errStr ?: "wechat auth failed")
            }
            Delivery.Back -> WeChatPay.AuthOutcome.Err(BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled")
        }
    }

    /** Opens the WeChat mini program [originalId] at [path], under this app's own WeChat app id. */
    internal fun launchMiniProgram(context: Context, originalId: String, path: String): JsResult {
        val wx = apiFor(context, context.getString(R.string.wechat_app_id))
        if (!wx.isWXAppInstalled) return JsResult.Err(7017, "wechat not installed")
        val req = WXLaunchMiniProgram.Req().apply {
            userName = originalId
            this.path = path
            miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        }
        launchedMiniProgram = true
        return if (wx.sendReq(req)) JsResult.Ok(buildJsonObject { put("launched", true) })
        else JsResult.Err(1006, "wechat launch failed").also { launchedMiniProgram = false }
    }

    /** Sends one request and waits for its response; [Delivery.Back] when WeChat refused to take it. */
    private suspend fun send(id: String, type: Int, start: () -> Boolean): Delivery =
        suspendCancellableCoroutine { cont ->
            val mine = Pending(id, type, cont)
            val replaced = synchronized(lock) { pending.also { pending = mine } }
            replaced?.cont?.resume(Delivery.Back)
            cont.invokeOnCancellation { synchronized(lock) { if (pending === mine) pending = null } }
            if (!start()) {
                val dropped = synchronized(lock) { (pending === mine).also { if (it) pending = null } }
                ImLog.w("WeChat", "sendReq refused, type=$type")
                if (dropped) cont.resume(Delivery.Back)
            }
        }
}
