package im.app.ui.media

import android.net.Uri

// ── Picker ─────────────────────────────────────────

/**
 * Result from the media picker: picked URIs + whether to send as original
 * + chosen video URIs.
 */
data class MediaPickResult(
    val uris: List<Uri>,
    val original: Boolean = false,
    val video: Boolean = false,
    val videos: Set<Uri> = emptySet(),
)
