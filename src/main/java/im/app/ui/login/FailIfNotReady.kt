/*
 * Meant to run as a coroutine started alongside the page load; readyState is set true by
 * CaptchaBridge.ready.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import im.core.presentation.CaptchaResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

// Fails the captcha when the page has not reported ready within 15 seconds.
internal suspend fun failIfNotReady(
    readyState: MutableState<Boolean>,
    done: AtomicBoolean,
    onResult: MutableState<CaptchaResult?>,
) {
    delay(15000L)
    // A cancelled coroutine stops inside delay and never reaches this check, so leaving the screen
    // early produces no Failed result.
    if (!readyState.value) finishCaptchaPage(done, onResult, CaptchaResult.Failed())
}
