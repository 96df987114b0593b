/*
 * Holds the arguments for AlbumMenu so it can be called again later with a composer. Each call
 * passes the same fixed changed flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.core.presentation.AlbumGroup
import im.core.presentation.AlbumImage


/** Composes [AlbumMenu] with the captured arguments. */
internal class MediaPickerLambda30(
    private val request: Boolean,
    private val images: List<AlbumGroup>,
    private val context: Long,
    private val flipped: Map<Long, AlbumImage>,
    private val onDismiss: () -> Unit,
    private val callback: (Long) -> Unit,
    changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * The fields are passed in the same order AlbumMenu takes them.
     */
    override fun invoke(p1: Composer, p2: Int) { (::AlbumMenu as (Boolean, List<AlbumGroup>, Long, Map<Long, AlbumImage>, () -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(request, images, context, flipped, onDismiss, callback, p1, updateChangedFlags(221185)) }
}
