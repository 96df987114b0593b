package im.core.protocol

import kotlinx.serialization.Serializable

/** Upload target for a single part: URL, HTTP method and headers. */
@Serializable
data class PartUploadUrl(
    val partNumber: Int,
    val url: String,
    val method: String = "PUT",
    val headers: Map<String, String> = emptyMap(),
)
