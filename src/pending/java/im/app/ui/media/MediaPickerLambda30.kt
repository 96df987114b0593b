/*
 * Holds the arguments for AlbumMenu so it can be called again later with a composer. Each call
 * passes the same fixed changed flags.
 */
package im.app.ui.media

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Composes [AlbumMenu] with the captured arguments. */
internal class MediaPickerLambda30(
    private val request: Boolean,
    private val images: List<AlbumInfo>,
    private val context: Long,
    private val flipped: Map<AlbumInfo, TileCell>,
    private val onDismiss: () -> Unit,
    private val callback: (AlbumInfo) -> Unit,
    changed: Int,
) : (ComposerImpl, Int) -> Unit {
    /**
     * The fields are passed in the same order AlbumMenu takes them.
     */
    override fun invoke(p1: ComposerImpl, p2: Int) { AlbumMenu(request, images, context, flipped, onDismiss, callback, p1, AnchoredGroupPath.updateChangedFlags(221185)) }
}
