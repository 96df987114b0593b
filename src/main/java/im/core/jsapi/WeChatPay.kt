/*
 * Holds only WeChat Pay data types: host lifecycle events, transfer parameters, and an auth result
 * that is either a success code or an error.
 */
package im.core.jsapi

/**
 * 微信支付相关的数据类型:宿主生命周期事件、转账参数与授权结果。
 */
class WeChatPay {
    enum class HostEvent {
        PAUSED,
        STOPPED,
        STARTED,
        RESUMED,
    }

    /** 转账参数:(mchId, packageInfo)。 */
    data class Transfer(val mchId: String, val packageInfo: String)

    sealed class AuthOutcome {
        data class Ok(val code: String) : AuthOutcome()
        data class Err(val code: Int, val msg: String) : AuthOutcome()
    }
}
