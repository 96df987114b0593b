/*
 * The outcomes of signing with the device key. Only Ok carries data: the signature bytes.
 */
package im.core.presentation

/** 用本机密钥签名的结果。 */
sealed interface VerifySign {
    /**
     * Ok is a plain class, not a data class, so two results are equal only if they are the same
     * object, not when their bytes match.
     */
    class Ok(val signature: ByteArray) : VerifySign
    data object KeyGone : VerifySign
    data object Cancelled : VerifySign
    data object LockedOut : VerifySign
    data object Failed : VerifySign
}
