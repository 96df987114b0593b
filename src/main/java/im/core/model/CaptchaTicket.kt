/*
 * Holds a captcha ticket together with its randstr value.
 */
package im.core.model

data class CaptchaTicket(
    val ticket: String,
    val randstr: String,
)
