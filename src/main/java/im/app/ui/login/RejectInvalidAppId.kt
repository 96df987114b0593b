/*
 * Records a warning under the Captcha tag, then ends the page with a Failed result, the same
 * outcome failCaptchaPage gives without logging.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import im.core.model.ImLog
import im.core.presentation.CaptchaResult
import java.util.concurrent.atomic.AtomicBoolean

// An invalid app_id ends the captcha as a failed verification.
internal fun rejectInvalidAppId(
    done: AtomicBoolean,
    onResult: MutableState<CaptchaResult?>,
) {
    ImLog.sink.log('W', "Captcha", "invalid app_id from /auth/config", null)
    finishCaptchaPage(done, onResult, CaptchaResult.Failed())
}
