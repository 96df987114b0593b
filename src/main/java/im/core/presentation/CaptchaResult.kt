/*
 * Three outcomes of a security check: cancelled, failed with a message that has a default, or
 * passed with a ticket.
 */
package im.core.presentation

import im.core.model.CaptchaTicket

sealed interface CaptchaResult {
    /** 已取消。 */
    data object Cancelled : CaptchaResult

    /** 验证失败，附带提示文案。 */
    data class Failed(val message: String = "安全验证加载失败，请检查网络后重试") : CaptchaResult

    /** 验证通过，附带票据。 */
    data class Passed(val ticket: CaptchaTicket) : CaptchaResult
}
