package im.app.ui.media

import im.core.presentation.AlbumImage

/** The gallery shown in the media preview and the index it opens at. */
data class PreviewAt(val images: List<AlbumImage>, val start: Int)
