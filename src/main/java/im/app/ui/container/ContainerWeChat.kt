/*
 * The WeChat calls of a mini-app page through the WeChat open SDK, under the app's own WeChat app
 * id: the login code (wechatAuth, through im.app.wechat.WeChat) and the merchant transfer
 * (requestMerchantTransfer, WeChat's business view). Without WeChat both answer 7017.
 */
package im.app.ui.container

import android.content.Context
import com.jk.im.R
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import im.app.wechat.WeChat
import im.core.jsapi.JsResult
import im.core.jsapi.WeChatPay
import java.net.URLEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ContainerWeChat(private val context: Context) {
    private val wxAppId: String get() = context.getString(R.string.wechat_app_id)

    /** wechatAuth of app [appId]: WeChat's login code for the page. */
    suspend fun auth(appId: Long): JsResult = when (val r = WeChat.auth(context, wxAppId)) {
        is WeChatPay.AuthOutcome.Ok -> JsResult.Ok(buildJsonObject { put("code", r.code) })
        is WeChatPay.AuthOutcome.Err -> JsResult.Err(r.code, r.msg)
    }

    /** requestMerchantTransfer of app [appId]: opens WeChat's transfer confirmation. */
    fun requestMerchantTransfer(appId: Long, transfer: WeChatPay.Transfer): JsResult {
        val api = WXAPIFactory.createWXAPI(context.applicationContext, wxAppId, true)
        if (!api.isWXAppInstalled) return JsResult.Err(7017, "wechat not installed")
        val req = WXOpenBusinessView.Req().apply {
            businessType = "requestMerchantTransfer"
            // The query's values go URL-encoded, as WeChat reads them (a package ends in "=" and may hold "+" or "/").
            query = "mchId=${enc(transfer.mchId)}&appId=${enc(wxAppId)}&package=${enc(transfer.packageInfo)}"
        }
        return if (api.sendReq(req)) JsResult.Ok(buildJsonObject { put("sent", true) })
        else JsResult.Err(1006, "wechat transfer failed")
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
