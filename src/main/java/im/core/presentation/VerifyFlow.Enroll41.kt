/*
 * Signs the enrollment ticket with the new key, or reuses a signature already stored on the
 * ticket. It then submits the enrollment with the proof and the Base64 public key, commits the
 * server reply to the key repository on the IO dispatcher, and finally sets committed.
 */
package im.core.presentation

import im.core.model.VerifyProof
import java.security.MessageDigest
import java.util.Base64
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 对注册票据签名后提交注册，并在本地保存注册结果
 */
class Enroll41(
    private val key: Verify.NewKey,

    private val me: VerifyWho,

    private val flow: VerifyFlow,

    private val proof: VerifyProof,

    private val committed: Ref.BooleanRef,
) : suspend (VerifyFlow.EnrollTicket) -> Unit {

    override suspend fun invoke(
        ticket: VerifyFlow.EnrollTicket,
    ) {
        // The signature is stored on the ticket after signing, so running again with the same
        // ticket skips signing.
        val signature = ticket.signature ?: run {
            // The signed text joins these lines with newlines: the fixed tag, ticket id, nonce,
            // account id, device id, and the lowercase hex SHA-256 of the public key.
            val text = listOf(
                "XKT-VERIFY-ENROLL-1",
                ticket.id,
                ticket.nonce,
                me.accountId.toString(),
                me.deviceId,
                MessageDigest.getInstance("SHA-256").digest(key.publicKey)
                    .joinToString("") { "%02x".format(it) },
            ).joinToString(
                separator = "\n"
            )
            val result = key.repository.signWith(
                key.alias,
                text,
                "开启本机验证",
                "",
                false,
            )
            when (result) {
                is VerifySign.Ok -> {
                    Base64.getEncoder().encodeToString(result.signature)
                }

                else -> {
                    // Any sign result other than Ok is passed to flow.stop.
                    flow.stop(result)
                }
            }
        }.also {
            ticket.signature = it
        }
        val reply = flow.api.enroll(
            ticket.id,
            proof,
            Base64.getEncoder().encodeToString(key.publicKey),
            signature,
        )
        withContext(Dispatchers.IO) {
            key.repository.commit(
                key.alias,
                reply,
                key.accountId,
            )
        }
        // Set only after commit returns, so an exception in any earlier step leaves it false.
        committed.element = true
    }
}
