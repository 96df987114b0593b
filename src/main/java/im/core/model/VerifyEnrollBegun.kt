/*
 * Carries the enrollment id, nonce and retry delay returned when enrollment begins.
 */
package im.core.model

data class VerifyEnrollBegun(
    val enrollId: String,
    val nonce: String,
    val retryAfter: Int,
)
