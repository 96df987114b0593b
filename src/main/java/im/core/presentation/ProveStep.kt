/*
 * Builds a password proof or an SMS proof from the submitted text, chosen by the panel's
 * usePassword flag, then hands it to submit.
 */
package im.core.presentation

import im.core.model.VerifyProof

internal class ProveStep(
    private val submit: suspend (VerifyProof) -> Unit,
    private val state: VerifyPanel.Prove,
    private val payload: VerifyFlow.Event.Submit,
    private val flow: VerifyFlow,
    private val id: Int,
) {
    suspend fun run() {
        val proof = if (state.usePassword) {
            VerifyProof.Password(payload.value)
        } else {
            VerifyProof.Sms(payload.value)
        }
        submit(proof)
        // This is reached only if submit returns without throwing, and ProveLoop returns when it
        // receives this Ok.
        flow.post(VerifyFlow.Event.Ok(id))
    }
}
