/*
 * Clears persisted WebView data in three independent steps, in this order: web storage, cookies,
 * then saved HTTP auth credentials.
 */
package im.app.media

import android.content.Context
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebStorage
import android.webkit.WebViewDatabase
import im.core.model.ImLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 子应用 WebView 持久存储清理：WebStorage、进程级 CookieManager 中的 Cookie、
 * 以及 WebViewDatabase 中的 HTTP 认证缓存。
 */
object SubAppWebData {
    /** 在主线程、不可取消的上下文中依次清理；单项失败只记日志，不中断后续清理（Cookie 最多等待 5 秒）。 */
    suspend fun clear(context: Context): Result<Unit> {
        // NonCancellable keeps the caller's cancellation from stopping the steps partway. The
        // block's value is the last runCatching, so the returned Result reflects only the HTTP
        // auth step, and earlier failures are only logged.
        return withContext(NonCancellable + Dispatchers.Main) {
            runCatching { WebStorage.getInstance().deleteAllData() }
                .onFailure { ImLog.sink.log('W', "SubAppWebData", "delete web storage failed", it) }
            runCatching {
                val cm = CookieManager.getInstance()
                // On timeout this yields null and execution still continues to flush.
                withTimeoutOrNull(5000L) {
                    suspendCancellableCoroutine<Unit> { cont ->
                        cm.removeAllCookies(ValueCallback<Boolean> { cont.resume(Unit) })
                    }
                }
                // Runs whether the removal callback arrived or the 5000 ms wait expired.
                cm.flush()
            }.onFailure { ImLog.sink.log('W', "SubAppWebData", "remove cookies failed", it) }
            // HTTP 认证缓存的用户名/密码（WebViewDatabase 落盘）。
            runCatching {
                WebViewDatabase.getInstance(context.applicationContext)
                    .clearHttpAuthUsernamePassword()
            }.onFailure { ImLog.sink.log('W', "SubAppWebData", "clear http auth failed", it) }
        }
    }
}
