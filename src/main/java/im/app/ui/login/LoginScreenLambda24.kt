/*
 * Re-runs FileHash.SmsCodeStep with the phone, resend timer and callbacks captured for the code
 * step. It forwards every value unchanged except the composer, which comes from the caller, and
 * the changed flags, which are rebuilt on each call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

import im.app.AppGraph
import im.core.presentation.ResendTimer

/** Recomposes the SMS code step with the captured arguments. */
class LoginScreenLambda24(
    val graph: AppGraph,
    val phone: String?,
    val onSubmit: (Any?, Any?) -> Any?,
    val timer: ResendTimer,
    val onResend: (Any?, Any?) -> Any?,
    val onBack: () -> Any?,
    val onFillCode: () -> Any?,
    val onPhoneChange: (Any?) -> Any?,
    val onCodeChange: (Any?) -> Any?,
    val changed: Int,
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changedArg: Any?): Any? {
        // The low bit is set so Compose runs the step again instead of skipping it; the argument
        // of the call itself is ignored.
        val updateChangedFlags = updateChangedFlags(changed or 1)
        (::SmsCodeStep as (AppGraph, String?, Any?, ResendTimer, Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
            graph, phone, onSubmit, timer, onResend, onBack, onFillCode, onPhoneChange, onCodeChange,
            composer as ComposerImpl, updateChangedFlags,
        )
        return Unit
    }
}
