/*
 * Resets the key with a ticket that EnrollTickets supplies.
 */
package im.core.presentation

import im.core.model.VerifyProof

suspend fun VerifyFlow.resetWithProof(tickets: EnrollTickets, proof: VerifyProof) {
    // True only for password proofs; use receives it and hands the ticket to resetKey.
    val host = proof is VerifyProof.Password
    tickets.use(host) { resetKey(proof, it) }
}
