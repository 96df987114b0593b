/*
 * Posts a key reset to /verify/key/reset with the enrollment ticket's id plus the proof, and
 * expects no response body.
 */
package im.core.presentation

import im.core.model.VerifyProof
import im.data.network.AppApi
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun VerifyFlow.resetKey(proof: VerifyProof, ticket: VerifyFlow.EnrollTicket) {
    api.http.postNoContent(
        "/verify/key/reset",
        buildJsonObject {
            put("enroll_id", ticket.id)
            // Writes the proof's fields into this same JSON object.
            with(AppApi) { putProof(proof) }
        },
    )
}
