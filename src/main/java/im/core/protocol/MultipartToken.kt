/*
 * Serializable record of a multipart upload: its uploadId, part size and part count.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any field is missing.
 */
@Serializable
data class MultipartToken(
    val uploadId: String,
    val partSize: Long,
    val partCount: Int
)
