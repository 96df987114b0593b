/*
 * Confirms a verification with the server by posting to the confirm endpoint for verifyId, sending
 * a JSON body with the proof's method and its fields.
 */
package im.core.presentation

import im.core.model.VerifyProof
import im.data.network.AppApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 用验证凭据向服务器确认本次验证
 */
class Check4(
    private val flow: VerifyFlow,

    private val verifyId: String,
) : suspend (VerifyProof) -> Unit {

    override suspend fun invoke(proof: VerifyProof) {
        flow.api.http.post(
            "/verify/$verifyId/confirm",
            buildJsonObject {
                // Sms proofs send "sms"; every other proof type is sent as "password".
                put(
                    "method",
                    if (proof is VerifyProof.Sms) "sms" else "password",
                )
                with(AppApi) { putProof(proof) }
            },
            JsonElement.serializer(),
            true,
        )
    }


}
