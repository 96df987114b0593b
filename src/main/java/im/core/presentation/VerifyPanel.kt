/*
 * The panel the verify flow currently shows: a form for an SMS code or password, a confirmation
 * before signing, or a notice that the device has no screen lock.
 */
package im.core.presentation

/** 校验流程当前要显示的面板；每个面板有新的 [id]，事件按 id 对号。 */
sealed interface VerifyPanel {
    /**
     * Events are matched to panels by id, so an event carrying an older panel's id does not match
     * the current panel.
     */
    val id: Int

    /** 证明身份的用途：开启本机验证、关闭（重置）本机验证、验证身份。 */
    enum class Kind { ENROLL, DISABLE, LOGIN }

    /**
     * 输验证码或密码的面板。[sentAt]/[retryAfter] 是上次发码的时刻与重发间隔；[sent] 发过码；
     * [busy] 正在请求；[closing] 已通过、即将收起。
     */
    data class Prove(
        override val id: Int,
        val kind: Kind,
        val phone: String,
        val allowSms: Boolean,
        val allowPassword: Boolean,
        val usePassword: Boolean,
        val sentAt: Long,
        val retryAfter: Int,
        val sent: Boolean,
        val busy: Boolean,
        val closing: Boolean,
    ) : VerifyPanel {
        /** 短信与密码都允许时才能切换。 */
        val canToggle: Boolean get() = allowSms && allowPassword

        /** 重发倒计时。 */
        val timer: ResendTimer get() = ResendTimer(sentAt, retryAfter)
    }

    /** 签名前请用户确认要做的操作。 */
    data class Confirm(override val id: Int, val title: String, val detail: String) : VerifyPanel

    /** 设备没有锁屏，不能用本机验证。 */
    data class NeedLock(override val id: Int) : VerifyPanel
}
