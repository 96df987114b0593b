/*
 * Holds sign-up mode, captcha app id and file URLs, none of them nullable.
 */
package im.data.network

data class AuthConfig(
    val signup: String,
    val captchaAppId: String,
    val fileBaseUrl: String,
    val fileSignBaseUrls: List<String>,
)
