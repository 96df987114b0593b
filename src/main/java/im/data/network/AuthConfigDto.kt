/*
 * Decodes auth settings; every field has a default, so absent JSON keys still decode, with signup
 * "off" and captcha null.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthConfigDto(
    val signup: String = "off",
    val captcha: CaptchaConfigDto? = null,
    val fileBaseUrl: String = "",
    val fileSignBaseUrls: List<String> = emptyList(),
)
