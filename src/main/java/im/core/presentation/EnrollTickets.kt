/*
 * Keeps at most one cached enrollment ticket per method and passes it into a caller's block
 * through use. The SMS ticket exists only after sendSms, while the password ticket is fetched on
 * first use and reused. A ticket is cleared after its block succeeds or fails with code 21000.
 */
package im.core.presentation

import im.core.model.ApiException
import im.data.network.AppApi

/**
 * 登记或重置本机密钥用的服务端凭据：短信方式的凭据随发码取得，密码方式的按需取得；
 * 用过或已失效（21000）就丢掉。
 */
class EnrollTickets(private val api: AppApi) {
    private var sms: VerifyFlow.EnrollTicket? = null
    private var password: VerifyFlow.EnrollTicket? = null

    /** 发验证码，返回重发间隔秒数。 */
    suspend fun sendSms(): Int {
        val begun = api.enrollBegin(true)
        sms = VerifyFlow.EnrollTicket(begun.enrollId, begun.nonce)
        return begun.retryAfter
    }

    suspend fun <R> use(password: Boolean, block: suspend (VerifyFlow.EnrollTicket) -> R): R {
        val ticket = if (password) {
            this.password ?: api.enrollBegin(false).let { VerifyFlow.EnrollTicket(it.enrollId, it.nonce) }
                .also { this.password = it }
        } else {
            // Calling use for SMS before sendSms fails with the same 21000 code as an expired
            // ticket.
            sms ?: throw ApiException(21000)
        }
        try {
            return block(ticket).also { drop(password) }
        } catch (e: ApiException) {
            if (e.code == 21000) drop(password)
            throw e
        }
    }

    private fun drop(password: Boolean) {
        if (password) this.password = null else sms = null
    }
}
