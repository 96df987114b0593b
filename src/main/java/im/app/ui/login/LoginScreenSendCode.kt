/*
 * Acts as a suspend function on the entered string: it takes the on-screen auth config or fetches
 * one, then passes its captcha app id, the prompter, a request built by sendCodeRequest and a
 * toast callback to GroupQr.send.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.app.ui.components.Toasts
import im.core.presentation.GroupQr
import im.core.presentation.SmsSendOutcome
import im.data.network.AuthConfig

class LoginScreenSendCode (private val graph: AppGraph, private val prompter: CaptchaPrompter, private val configState: MutableState<AuthConfig?>) : suspend (String) -> SmsSendOutcome {
  override suspend operator fun invoke (p1: String): SmsSendOutcome {
    // Use the config already loaded on screen, otherwise fetch it
    val config = configState.value ?: graph.authConfig()
    return GroupQr.send(config.captchaAppId, prompter::ask, sendCodeRequest(graph, p1), Toasts::show)
  }
}
