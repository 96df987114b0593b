/*
 * Receives WeChat SDK callbacks in a short-lived activity. Each launch or new intent runs handle,
 * which passes the intent to the shared API only while a request waits or a mini program was
 * launched, then finishes with no animation. The SDK calls back into onReq or onResp. onResp
 * claims the shared pending request under WeChat.lock and resumes its continuation. Command types
 * 4 and 19 resume nothing and only set returnToApp, which handle reads afterwards.
 */
package com.jk.im.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import im.app.wechat.WeChat
import im.core.model.ImLog
import kotlin.coroutines.resume

/**
 * Transparent activity that receives WeChat SDK callbacks, hands responses to the pending
 * [WeChat] request and finishes immediately.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Reset at the start of each handle call. It is set by onReq, by onResp or by the intent
     * extra, and read once at the end of handle.
     */
    var returnToApp = false

    fun handle(intent: Intent?) {
        returnToApp = false
        // Only let the SDK handle the intent while a request is pending or a mini program was launched.
        val api: IWXAPI? = synchronized(WeChat.lock) {
            if (WeChat.pending == null && !WeChat.launchedMiniProgram) null else WeChat.api
        }
        if (intent != null) {
            if (api != null) {
                try {
                    api.handleIntent(intent, this)
                } catch (throwable: Exception) {
                    ImLog.sink.log('W', "WeChat", "handleIntent failed", throwable)
                }
            } else {
                // A missing or unreadable extra falls back to 0, which never triggers the return
                // to the app.
                val type = runCatching { intent.getIntExtra("_wxapi_command_type", 0) }.getOrDefault(0)
                // Command types 4 and 19 ask for the app to be brought forward.
                if (type == 4 || type == 19) {
                    returnToApp = true
                }
            }
        }
        // Bring the app forward only when this activity is the root of its task.
        if (returnToApp && isTaskRoot) {
            // NEW_TASK with CLEAR_TASK starts the launcher activity in a cleared task. A null
            // launch intent skips this step.
            packageManager.getLaunchIntentForPackage(packageName)?.let { wake ->
                try {
                    startActivity(wake.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                } catch (throwable: Exception) {
                    ImLog.sink.log('W', "WeChat", "open app after mini program failed", throwable)
                }
            }
        }
        finish()
        // Zero resources turn off the exit animation, so the activity never shows visibly.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest callback intent.
        setIntent(intent)
        handle(intent)
    }

    /**
     * Requests of command type 4 or 19 only mark that the app should be brought forward in [handle].
     */
    override fun onReq(req: BaseReq) {
        when (req.type) {
            4, 19 -> returnToApp = true
        }
    }

    /**
     * Resumes the pending [WeChat] request that matches this response, by transaction when
     * present, otherwise by type; unmatched responses are logged and dropped.
     */
    override fun onResp(resp: BaseResp) {
        val type = resp.type
        if (type == 4 || type == 19) {
            returnToApp = true
            return
        }
        val pending = synchronized(WeChat.lock) {
            val current = WeChat.pending
            if (current != null) {
                val transaction = resp.transaction
                // A response with transaction "abc" matches only a pending request with id "abc".
                // With an empty transaction, any pending request of the same type matches.
                val matches = if (!transaction.isNullOrEmpty()) {
                    current.id == resp.transaction
                } else {
                    current.type == resp.type
                }
                if (matches) {
                    // Clearing pending while holding the lock means a duplicate response for the
                    // same request finds nothing and is dropped.
                    WeChat.pending = null
                    current
                } else {
                    null
                }
            } else {
                null
            }
        }
        if (pending == null) {
            ImLog.sink.log(
                'W',
                "WeChat",
                "drop wechat response type=${resp.type} errCode=${resp.errCode}: no matching request",
                null
            )
            return
        }
        // The continuation is resumed outside the lock. It cannot be resumed twice here, because
        // pending was already cleared.
        pending.cont.resume(WeChat.Delivery.Got(resp))
    }
}
