package im.data.network

import kotlinx.serialization.Serializable

/** Result of starting a verification: nonce and level are required, the rest is optional. */
@Serializable
data class VerifyBegunDto(val nonce: String, val level: String, val title: String = "",
    val detail: String = "", val opHash: String = "", val keyId: String = "",
    val sms: Boolean = false, val password: Boolean = false)
