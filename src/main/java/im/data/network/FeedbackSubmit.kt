/*
 * Serializable feedback payload; only images, which defaults to empty, and crash, which defaults
 * to null, may be left out.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmit(
    val clientFeedbackId: String,
    val type: Int,
    val content: String,
    val images: List<String> = emptyList(),
    val device: FeedbackDeviceDto,
    val crash: FeedbackCrashDto? = null,
)
