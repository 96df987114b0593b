/*
 * Holds the parsed WeChat or Alipay mini-program targets and a launch gate. On release, the gate
 * clears its in-flight flag and, only after success, sets a hold time COOLDOWN_MS past now().
 */
package im.core.jsapi

object MiniProgramLaunch {

    /** 跨第三方小程序：解析出的拉起目标。 */
    sealed interface Target {
        /** 微信小程序。 */
        data class WeChat(val appId: String, val originalId: String, val path: String) : Target
        /** 支付宝小程序。 */
        data class Alipay(val appId: String, val path: String) : Target
    }

    /** 派发闸门：收 ACK 后调 release 结束单飞；成功时进入冷却。 */
    class LaunchGate(val now: () -> Long) {
        var holdUntil: Long = 0L
        var inFlight: Boolean = false

        @Synchronized
        fun release(success: Boolean) {
            inFlight = false
            // A failed release sets holdUntil to 0 rather than extending it.
            holdUntil = if (success) now() + COOLDOWN_MS else 0L
        }

        private companion object {
            const val COOLDOWN_MS = 1_000L
        }
    }
}
