/*
 * Tells a client where and how to upload one object, and the URL it will have afterwards.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields fall back to PUT, no headers, zero expiry and no multipart token.
 */
@Serializable
data class UploadTokenResp(
    val objectKey: String,
    val uploadUrl: String,
    val method: String = "PUT",
    val headers: Map<String, String> = emptyMap(),
    val fileUrl: String,
    val expiresIn: Int = 0,
    val multipart: MultipartToken? = null
)
