package im.core.model

/**
 * 注册第 1 步的结果：短期注册票据。
 */
data class SignupPending(
    /** 注册票据 */
    val ticket: String,
    /** 过期秒数 */
    val expiresInSeconds: Int,
    /** 注册通道是否开放 */
    val signupOpen: Boolean,
) {
    /** 不打印票据原值。 */
    override fun toString(): String =
        "SignupPending(ticket=***, expiresIn=$expiresInSeconds, signupOpen=$signupOpen)"
}
