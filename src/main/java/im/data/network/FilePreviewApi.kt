/*
 * Preview response model; every field has a default, so missing JSON keys decode to empty strings
 * or zero.
 */
package im.data.network

import kotlinx.serialization.Serializable

class FilePreviewApi {
    @Serializable data class Resp(
        val status: String = "",
        val kind: String = "",
        val signedUrl: String = "",
        val expiresAt: Long = 0,
    ) {
        /** True once the status is "ready" and a signed URL is present. */
        val ready: Boolean get() = status == "ready" && signedUrl.isNotEmpty()
    }
}
