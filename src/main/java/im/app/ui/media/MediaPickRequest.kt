package im.app.ui.media

import im.core.presentation.PickEntry

// ── Picker ─────────────────────────────────────────

/**
 * Media-picker request: selection cap, album / camera sources, original toggle,
 * confirm label, video flag, entry point and watermark flag.
 */
data class MediaPickRequest(
    val max: Int,
    val album: Boolean = true,
    val camera: Boolean = true,
    val original: Boolean = false,
    val confirm: String = "完成",
    val video: Boolean = false,
    val entry: PickEntry = PickEntry.OTHER,
    val watermark: Boolean = false,
) {
    /** Videos are offered only when picking from the album in the chat entry. */
    val withVideos: Boolean
        get() = album && entry == PickEntry.CHAT_ALBUM
}
