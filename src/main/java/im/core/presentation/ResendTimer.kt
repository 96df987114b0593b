/*
 * Works out a resend countdown from the send time in milliseconds and an interval in seconds.
 */
package im.core.presentation

/** 验证码重发倒计时：[sentAt] 发出时刻，[seconds] 间隔秒数。 */
data class ResendTimer(val sentAt: Long, val seconds: Int = 60) {
    /** 还要等的整秒数，向上取整；未发过或已到时为 0。 */
    fun remainingSeconds(now: Long): Int {
        if (sentAt <= 0L) return 0
        val left = sentAt + seconds * 1000L - now
        // Rounds up to whole seconds. For example, sentAt 10_000, seconds 60 and now 10_500 leave
        // 59_500 ms, and (59_500 + 999) / 1000 gives 60.
        return if (left <= 0L) 0 else ((left + 999) / 1000).toInt()
    }
}
