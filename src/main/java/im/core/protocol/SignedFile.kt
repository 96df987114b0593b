/*
 * Serializable holder for a URL, a signed URL and a Long expiry value, with a no-argument
 * constructor.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SignedFile(
    val url: String,
    val signedUrl: String,
    val expiresAt: Long
) {
    // Empty instance; every field is still required when deserializing.
    constructor() : this("", "", 0L)
}
