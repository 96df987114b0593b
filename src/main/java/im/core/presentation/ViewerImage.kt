package im.core.presentation

import im.core.model.Message

/**
 * One viewer page - image or video. [video] != null for video pages.
 *
 * [source] carries the [Message] the page belongs to, when known.
 */
data class ViewerImage(
    val localId: Long,
    val msgId: Long,
    val url: String,
    val thumbUrl: String = "",
    val localPath: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val name: String = "",
    val video: ViewerVideo? = null,
    val source: Message? = null,
)
