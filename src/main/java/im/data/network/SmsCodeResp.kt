/*
 * Response to an SMS code request; retryAfter becomes 60 when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SmsCodeResp(val retryAfter: Int = 60)
