/*
 * Resets the key with a ticket that CacheSweep supplies.
 */
package im.core.presentation

import im.app.media.CacheSweep
import im.core.model.VerifyProof

suspend fun VerifyFlow.resetWithProof(tickets: CacheSweep, proof: VerifyProof) {
    // True only for password proofs; use receives it and hands the ticket to resetKey.
    val host = proof is VerifyProof.Password
    tickets.use(host) { resetKey(proof, it) }
}
