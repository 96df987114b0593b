/*
 * Holds a decoded instant-upload reply: hit flag, object key and file URL.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InstantUploadResp(
    val hit: Boolean = false,
    val objectKey: String = "",
    val fileUrl: String = "",
)
