package im.app.ui.media

/** The gallery shown in the media preview and the index it opens at. */
data class PreviewAt(val images: List<ChatImageAttachment>, val start: Int)
