/*
 * Runs one invite action's suspend block and then its success callback. Any failure other than
 * cancellation is turned into a card-list update through CardUi.afterError and inviteStepApply.
 * Exceptions that are neither ApiException nor IOException are also logged as a warning, and they
 * trigger graph.updater.checkIfStale(0L). In every outcome busy is cleared, which re-enables the
 * Accept buttons.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.InviteSummary
import im.core.presentation.CardUi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.inviteStepRunBody(
    block: suspend () -> Unit,
    onSuccess: () -> Unit,
    graph: AppGraph,
    invite: InviteSummary,
    invites: MutableState<List<InviteSummary>>,
    onExit: (String?) -> Unit,
    certFor: MutableState<InviteSummary?>,
    busy: MutableState<Long?>
) {
    try {
        try {
            block()
            onSuccess()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            val apiException: ApiException? = ex as? ApiException
            if (apiException == null) {
                if (ex !is IOException) {
                    val severity = 'W'
                    val tag = "Invite"
                    val message = "unreadable invite reply"
                    val sink = ImLog.sink
                    sink.log(severity, tag, message, ex)
                    graph.updater.checkIfStale(0L)
                }
            }
            inviteStepApply(
                onExit,
                invites,
                certFor,
                (CardUi.afterError(
                    invites.value, invite.inviteId,
                    if (apiException != null) apiException.code else null,
                    ex is IOException
                ))
            )
        }
    } finally {
        // This runs after success, failure and cancellation alike, so busy never stays set after
        // the coroutine ends.
        busy.value =
            null
    }
}
