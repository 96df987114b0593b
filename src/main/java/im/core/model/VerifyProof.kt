/*
 * Sealed proof variants, so a when over them has exactly two cases: SMS code and password.
 */
package im.core.model

/** 单次验证的证明：短信码或密码。 */
sealed interface VerifyProof {
    data class Sms(val code: String) : VerifyProof
    data class Password(val password: String) : VerifyProof
}
