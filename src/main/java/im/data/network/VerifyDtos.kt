/*
 * Replies of the verification endpoints: a new verify request's id, a begun device-key
 * enrolment, the enrolled key's id and the SMS resend wait.
 */
package im.data.network

import kotlinx.serialization.Serializable

/** POST /verify/requests → `{verify_id}`. */
@Serializable
data class VerifyCreatedDto(val verifyId: String = "")

/** POST /verify/enroll/begin → `{enroll_id, nonce, retry_after}`. */
@Serializable
data class VerifyEnrollBegunDto(val enrollId: String = "", val nonce: String = "", val retryAfter: Int = 0)

/** POST /verify/enroll → `{key_id}`. */
@Serializable
data class VerifyKeyDto(val keyId: String = "")

/** POST /verify/{phone}/sms → `{retry_after}`. */
@Serializable
data class VerifyRetryDto(val retryAfter: Int = 60)
