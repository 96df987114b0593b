package im.core.presentation

/**
 * 注册流程的票据
 */
class EnrollTicket(
    val id: String,
    val nonce: String,
) {
    /**
     * 针对验证本机的签名
     */
    var signature: String? = null
}
