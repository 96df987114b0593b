/*
 * MediaCell wraps one Message for the media grid in one of two shapes: Image, with its full and
 * thumbnail URLs, or Video, with its playback details and length.
 */
package im.core.presentation

import im.core.model.Message

/**
 * A grid cell of the media browser, built from an image or video message.
 */
sealed interface MediaCell {
    /**
     * Both variants expose their source message, so grid code can read it without matching on the
     * variant.
     */
    val message: Message

    /** An image message; [url] is the full image URL, [thumbUrl] its thumbnail URL. */
    data class Image(override val message: Message, val url: String?, val thumbUrl: String?) : MediaCell

    /** A video message; [url], [name] and [mime] describe the video, [thumbUrl] is its
        thumbnail URL and [durationMs] its length. [isVideoMessage] marks a video message. */
    data class Video(
        override val message: Message, val url: String?, val name: String?,
        val mime: String?, val thumbUrl: String?, val durationMs: Long,
        val isVideoMessage: Boolean,
    ) : MediaCell

}
