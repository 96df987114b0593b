/*
 * Turns the page's JavaScript calls into Compose state: ready stops the start-up timeout in
 * failIfNotReady from failing the page, and result becomes the CaptchaResult handed to
 * finishCaptchaPage.
 */
package im.app.ui.login

import android.os.Handler
import android.webkit.JavascriptInterface
import androidx.compose.runtime.MutableState
import im.core.model.CaptchaTicket
import im.core.presentation.CaptchaResult
import java.util.concurrent.atomic.AtomicBoolean

// Called from the page's JavaScript; every callback is handed over to the main thread.
internal class CaptchaBridge(
    private val main: Handler,
    private val readyState: MutableState<Boolean>,
    private val done: AtomicBoolean,
    private val onResult: MutableState<CaptchaResult?>,
) {
    @JavascriptInterface
    fun ready() {
        // JavascriptInterface methods run on a WebView background thread, which is why the state
        // write is posted.
        main.post { readyState.value = true }
    }

    // Code 0 with a ticket and sign passes, code 2 is a cancel, anything else fails.
    @JavascriptInterface
    fun result(
        code: Int,
        ticket: String?,
        sign: String?,
    ) {
        main.post {
            finishCaptchaPage(
                done,
                onResult,
                when {
                    // Example: code 0 with a blank sign is Failed; the null checks also let ticket
                    // and sign be used as non-null.
                    code == 0 && !ticket.isNullOrBlank() && !sign.isNullOrBlank() ->
                        CaptchaResult.Passed(CaptchaTicket(ticket, sign))
                    // Code 2 is Cancelled even when a ticket is sent.
                    code == 2 -> CaptchaResult.Cancelled
                    else -> CaptchaResult.Failed()
                },
            )
        }
    }
}
