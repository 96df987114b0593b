/*
 * There are three outcomes: sent with a retryAfter value, failed with a message, or cancelled.
 */
package im.core.presentation

/**
 * 注册短信下发的类型化结果。
 */
sealed interface SmsSendOutcome {
    data class Sent(val retryAfter: Int) : SmsSendOutcome
    data class Failed(val message: String) : SmsSendOutcome
    data object Cancelled : SmsSendOutcome
}
