/*
 * Groups the response model for a transcription call.
 */
package im.data.network

import kotlinx.serialization.Serializable

class TranscribeApi {
    /**
     * A missing text field decodes to the default instead of failing.
     */
    @Serializable data class Resp(val text: String = "")
}
