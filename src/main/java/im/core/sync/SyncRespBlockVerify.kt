/*
 * The verification helpers that were kept with SyncRespBlock: the SMS send outcome and the account
 * deactivation. They hand their results to MutableState values owned by the caller.
 */
package im.core.sync

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.AppGraph
import im.core.model.VerifyOp
import im.core.presentation.SmsSendOutcome
import im.core.presentation.SmsSendOutcome.Cancelled
import im.core.presentation.SmsSendOutcome.Failed
import im.core.presentation.SmsSendOutcome.Sent
import im.core.presentation.VerifyFlow

suspend fun SyncRespBlock.handleSmsSend(
    phone: String,
    send: suspend (String) -> SmsSendOutcome,
    onSent: (String, Long, Int) -> Unit,
    state: MutableState<String?>,
) {
    // Cancelled leaves the state unchanged, and only Failed writes its message into it.
    when (val outcome = send(phone)) {
        is Sent -> onSent(phone, System.currentTimeMillis(), outcome.retryAfter)
        Cancelled -> Unit
        is Failed -> state.value = outcome.message
    }
}

suspend fun SyncRespBlock.deactivate(
    flow: VerifyFlow,
    phone: String,
    graph: AppGraph,
    state: MutableState<String?>,
    intState: MutableIntState,
) {
    flow.run(
        VerifyOp.Deactivate(phone),
        { err ->
            graph.authApi.deactivate(err.orEmpty(), phone)
        },
    )
    // The counter is reset after flow.run returns, whatever the verification result was.
    intState.intValue = 0
}

