package im.core.presentation

/** 认证提交的结果，由壳侧据此决定视图动作。 */
sealed interface CertResult {
    /** 通过。 */
    data object Accepted : CertResult
    /** 已提交，等待平台审核。 */
    data class InReview(val toast: String = "证照已提交，等平台核对，通过后直接开通") : CertResult
    /** 停留当前页并提示。 */
    data class Stay(val toast: String?) : CertResult
    /** 验证已过期，需重新获取验证码登录。 */
    data class TicketExpired(val toast: String = "验证已过期，请重新获取验证码登录") : CertResult
    /** 邀请已失效。 */
    data class Unavailable(val toast: String = "邀请已失效") : CertResult
}
