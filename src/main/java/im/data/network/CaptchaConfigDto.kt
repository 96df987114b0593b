package im.data.network

import kotlinx.serialization.Serializable

/** Captcha configuration; both fields default to empty when absent. */
@Serializable
data class CaptchaConfigDto(
    val provider: String = "",
    val appId: String = "",
)
