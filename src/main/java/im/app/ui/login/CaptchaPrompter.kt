/*
 * Lets a suspend caller request a captcha and wait: ask exposes a CompletableDeferred as waiter,
 * bumps round and publishes appId for the overlay, and returns whatever completes the deferred.
 */
package im.app.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import im.core.presentation.CaptchaResult
import kotlinx.coroutines.CompletableDeferred

class CaptchaPrompter {
    var waiter: CompletableDeferred<CaptchaResult>? = null
    /**
     * neverEqualPolicy notifies readers even when the same app id is assigned again.
     */
    var appId: String? by mutableStateOf(null, neverEqualPolicy())
    var round by mutableIntStateOf(0)

    // However the wait ends, the prompt is cleared in `finally`.
    suspend fun ask(appId: String): CaptchaResult {
        val me = CompletableDeferred<CaptchaResult>().also { waiter = it }
        round++
        this.appId = appId
        return try {
            me.await()
        } finally {
            this.appId = null
            waiter = null
        }
    }
}
