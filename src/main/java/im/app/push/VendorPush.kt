/*
 * Holds the device's vendor push token and registers or unregisters the Huawei and vivo channels.
 * Huawei work runs on the caller's thread, while vivo SDK calls are posted to the main looper. Any
 * token obtained passes through onToken into a StateFlow that others observe, and unregistering
 * always clears it. A single daemon thread is handed to PushSwitch as its serial runner.
 */
package im.app.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import im.core.model.ImLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// 厂商推送：持有当前设备的厂商推送 token，并按通道（华为 / vivo）注册与注销。
object VendorPush {
    data class Token(val channel: String, val token: String)

    internal val _token = MutableStateFlow<Token?>(null)
    val token: StateFlow<Token?> = _token.asStateFlow()

    /**
     * A single worker thread runs tasks one at a time in submission order, and as a daemon thread
     * it does not keep the process alive.
     */
    val serial: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vendor-push").apply { isDaemon = true }
    }

    /**
     * PushSwitch receives a function that submits runnables to serial, so everything it schedules
     * this way runs on the vendor-push thread.
     */
    val switch = PushSwitch().also { it.serial = { runnable: Runnable -> serial.execute(runnable) } }

    val main by lazy { Handler(Looper.getMainLooper()) }

    // 空白 token 忽略；与当前值相同则不重复写入。
    fun onToken(channel: String, token: String) {
        // Example: " abc " becomes Token(ch, "abc"). If that equals the current value under
        // data-class equality, nothing is logged or emitted.
        token.trim().takeIf { it.isNotEmpty() }?.let { t ->
            Token(channel, t).takeIf { it != _token.value }?.also {
                ImLog.sink.log('I', "VendorPush", "push token ready: $channel", null)
                _token.value = it
            }
        }
    }

    internal fun registerChannel(context: Context, ch: String) {
        // Channel names other than "vivo" and "huawei" do nothing.
        when (ch) {
            "vivo" -> main.post { startVivo(context) }
            "huawei" -> {
                try {
                    // getToken 为同步阻塞调用
                    val token = HmsInstanceId.getInstance(context).getToken("YOUR_HUAWEI_APP_ID", "HCM")
                    // A blank token leaves the current value unchanged, because onToken is not
                    // called.
                    if (token.isNullOrBlank()) {
                        ImLog.sink.log('I', "VendorPush", "huawei token empty, waiting for onNewToken", null)
                    } else onToken("huawei", token)
                } catch (e: ApiException) {
                    ImLog.sink.log('W', "VendorPush", "huawei getToken failed: ${e.statusCode}", e)
                } catch (e: Exception) {
                    ImLog.sink.log('W', "VendorPush", "huawei push init failed", e)
                }
            }
        }
    }

    internal fun unregisterChannel(context: Context, ch: String) {
        when (ch) {
            "huawei" -> {
                try { HmsInstanceId.getInstance(context).deleteToken("YOUR_HUAWEI_APP_ID", "HCM") }
                catch (e: Exception) { ImLog.sink.log('W', "VendorPush", "huawei deleteToken failed", e) }
            }
            "vivo" -> {
                // vivo SDK 需在主线程调用，这里最多等待 5 秒
                val done = CountDownLatch(1)
                main.post {
                    PushClient.getInstance(context).turnOffPush { done.countDown() }
                }
                // The caller must not be on the main thread, or the posted block cannot run until
                // this wait ends and the wait always times out.
                if (!done.await(5000L, TimeUnit.MILLISECONDS)) ImLog.sink.log('W', "VendorPush", "vivo turnOffPush timed out", null)
            }
        }
        // The token is cleared even after a delete failure, a timeout or an unknown channel.
        _token.value = null
    }

    private fun startVivo(context: Context) {
        try {
            val client = PushClient.getInstance(context)
            // Initialization must come before isSupport and turnOnPush on the same client.
            client.initialize(PushConfig.Builder().agreePrivacyStatement(true).build())
            if (!client.isSupport()) {
                ImLog.sink.log('I', "VendorPush", "vivo push not supported on this device", null)
            } else {
                client.turnOnPush { state ->
                    ImLog.sink.log('I', "VendorPush", "vivo turnOnPush state: $state", null)
                }
            }
        } catch (e: Exception) {
            ImLog.sink.log('W', "VendorPush", "vivo push init failed", e)
        }
    }
}
