/*
 * Ends the captcha page with a Failed result, passing the shared done flag and result state
 * through unchanged.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import im.core.presentation.CaptchaResult
import java.util.concurrent.atomic.AtomicBoolean

internal fun failCaptchaPage(
    done: AtomicBoolean,
    onResult: MutableState<CaptchaResult?>,
) {
    finishCaptchaPage(done, onResult, CaptchaResult.Failed())
}
