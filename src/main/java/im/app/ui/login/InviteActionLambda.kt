/*
 * Click handler for one invite's reject or accept action, with classId set by whichever secondary
 * constructor built it. Reject (0) posts the pending ticket and invite id to /auth/invites/reject.
 * Accept (1) either opens certificate entry by setting certFor, or calls graph.acceptInvite.
 * Server calls are wrapped as suspend blocks and handed to inviteStepRun together with a success
 * callback. The busy, certFor and invites states passed in are shared with the invite section and
 * with inviteStepRun.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.core.model.InvitePending
import im.core.model.InviteSummary
import im.core.protocol.ProtocolJson
import im.data.network.InviteRejectReq
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class InviteActionLambda private constructor(
    private val classId: Int,
    private val summary: InviteSummary,
    private val graph: AppGraph,
    private val pending: InvitePending,
    private val busy: MutableState<Long?>,
    private val onExit: (String?) -> Unit,
    private val certFor: MutableState<InviteSummary?>,
    private val scope: CoroutineScope,
    private val invites: MutableState<List<InviteSummary>>
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                // The request is wrapped in a block so inviteStepRun controls when it runs and
                // handles its failure. The JsonElement reply is not used.
                val block: suspend () -> Unit = {
                    graph.authApi.http.post(
                        "/auth/invites/reject",
                        ProtocolJson.encodeToJsonElement(
                            InviteRejectReq.serializer(),
                            InviteRejectReq(pending.ticket, summary.inviteId)
                        ),
                        JsonElement.serializer(),
                        false
                    )
                }
                inviteStepRun(
                    scope, busy, graph, invites, onExit, certFor, summary, block,
                    {
                        // A rejected invite leaves the list; with none left the step ends.
                        invites.value = invites.value.filter { it.inviteId != summary.inviteId }
                        if (invites.value.isEmpty()) onExit(null)
                    }
                )
            }

            else -> {
                // Invites that need a certificate make no server call here. certFor is set only
                // while no action is busy, so a click during a running action does nothing.
                if (summary.certRequired) {
                    if (busy.value == null) {
                        certFor.value = summary
                    }
                } else {
                    val block: suspend () -> Unit = {
                        graph.acceptInvite(
                            pending.ticket, summary.inviteId,
                            null, false
                        )
                    }
                    inviteStepRun(
                        scope, busy, graph, invites, onExit, certFor,
                        summary, block, {}
                    )
                }
            }
        }
    }

    /**
     * Accept constructor, which fixes classId to 1. Both constructors take the same eight
     * parameter types, so their parameter order must differ for them to be distinct overloads.
     */
    constructor(
        summary: InviteSummary, busy: MutableState<Long?>, certFor: MutableState<InviteSummary?>,
        graph: AppGraph,
        pending: InvitePending,
        scope: CoroutineScope,
        invites: MutableState<List<InviteSummary>>,
        onExit: (String?) -> Unit
    ) : this(
        1,
        summary,
        graph,
        pending,
        busy,
        onExit,
        certFor,
        scope,
        invites
    )

    /**
     * Reject constructor, which fixes classId to 0.
     */
    constructor(
        summary: InviteSummary,
        graph: AppGraph,
        pending: InvitePending,
        invites: MutableState<List<InviteSummary>>,
        onExit: (String?) -> Unit,
        certFor: MutableState<InviteSummary?>,
        scope: CoroutineScope,
        busy: MutableState<Long?>
    ) : this(
        0,
        summary,
        graph,
        pending,
        busy,
        onExit,
        certFor,
        scope,
        invites
    )
}
