/*
 * Takes an enrollment ticket from the cache and runs Enroll41 with it, the proof and the shared
 * committed flag, completing enrollment for this device.
 */
package im.core.presentation

import im.core.model.VerifyProof
import kotlin.jvm.internal.Ref

/**
 * 取用注册票据，凭验证凭据完成本机注册
 */
class Enroll4(
    private val tickets: EnrollTickets,

    private val key: Verify.NewKey,

    private val me: VerifyWho,

    private val flow: VerifyFlow,

    private val committed: Ref.BooleanRef,
) : suspend (VerifyProof) -> Unit {

    override suspend fun invoke(proof: VerifyProof) {
        // The flag passed to use is true only for password proofs.
        tickets.use(proof is VerifyProof.Password) {
            Enroll41(
                key,
                me,
                flow,
                proof,
                committed,
            ).invoke(it)
        }
    }
}
