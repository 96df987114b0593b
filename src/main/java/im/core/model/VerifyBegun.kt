package im.core.model

/** 验身 challenge 开始时的结果。 */
data class VerifyBegun(
    val nonce: String,
    val level: String,
    val title: String,
    val detail: String,
    val opHash: String,
    val keyId: String,
    val sms: Boolean,
    val password: Boolean,
)
