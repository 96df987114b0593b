/*
 * Sends the remote hangup with bounded retries. Only non-API exceptions are retried, and
 * cancellation is always rethrown.
 */
package im.app.call

import im.core.model.ApiException
import im.core.model.ImLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 向 server 掛斷這通電話，失敗時最多嘗試三次，每次失敗後等待的時間遞增；
 * 成功後在主執行緒把回傳的通話套用到群通話看板。
 */
internal suspend fun CallManager.hangupRemoteWithRetry(callId: Long, busy: Boolean) {
    repeat(3) { attempt ->
        try {
            val call = api.hangup(callId, busy)
            withContext(Dispatchers.Main) { applyRemoteHangup(call) }
            return
        } catch (e: CancellationException) { throw e }
        // server 明確回了錯誤：不再重試。
        catch (e: ApiException) { return }
        catch (e: Exception) {
            ImLog.w("CallManager", "hangup $callId failed (attempt ${attempt + 1})", e)
            // Backoff grows linearly: 2 s after the first failure, then 4 s. The 6 s delay after
            // the third failure still runs before the function gives up silently.
            delay(2_000L * (attempt + 1))
        }
    }
}
