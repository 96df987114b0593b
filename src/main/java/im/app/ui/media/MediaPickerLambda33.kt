/*
 * Holds the arguments for one of two composables, ImageCell (id 0) or Viewfinder (id 1), in one
 * shared set of fields. The id 1 constructor stores its values in fields named for id 0, so the
 * names do not match the contents. invoke casts each field back to the type its branch needs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


import im.core.presentation.AlbumImage

/** Composes [ImageCell] (id 0) or [Viewfinder] (id 1). */
internal class MediaPickerLambda33 private constructor(
    private val `$id`: Int,
    private val `$tile`: Any,
    private val `$selected`: Boolean,
    private val `$inBatch`: Int,
    private val `$disabled`: Boolean,
    private val `$onClick`: () -> Unit,
    private val `$onLongClick`: Function<*>,
) : (Composer, Int) -> Unit {
    /**
     * For Viewfinder, `$tile` holds onDoubleTap, `$selected` holds busy, `$inBatch` holds changed,
     * `$onClick` holds onLongClick and `$onLongClick` holds onTap.
     */
    constructor(`$onLongClick`: () -> Unit, `$onDoubleTap`: Function1<*, *>, `$busy`: Boolean, `$onTap`: Function1<*, *>, `$disabled`: Boolean, `$changed`: Int) : this(1, `$onDoubleTap`, `$busy`, `$changed`, `$disabled`, `$onLongClick`, `$onTap`)

    constructor(`$tile`: AlbumImage, `$selected`: Boolean, `$inBatch`: Int, `$disabled`: Boolean, `$onClick`: () -> Unit, `$onLongClick`: () -> Unit, `$changed`: Int) : this(0, `$tile`, `$selected`, `$inBatch`, `$disabled`, `$onClick`, `$onLongClick`)

    override fun invoke(p1: Composer, p2: Int) {
        when (`$id`) {
            // ImageCell always gets the fixed changed flags, whatever was passed to the
            // constructor.
            0 -> { (::ImageCell as (AlbumImage, Boolean, Int, Boolean, () -> Unit, () -> Unit, Composer, Int) -> Unit)(`$tile` as AlbumImage, `$selected`, `$inBatch`, `$disabled`, `$onClick`, `$onLongClick` as () -> Unit, p1, updateChangedFlags(1))
            }
            else -> { (::Viewfinder as (() -> Unit, (Any?) -> Unit, Boolean, (Any?) -> Unit, Boolean, Composer, Int) -> Unit)(`$onClick`, `$tile` as (Any?) -> Unit, `$selected`, `$onLongClick` as (Any?) -> Unit, `$disabled`, p1, updateChangedFlags(`$inBatch` or  0b0001))
            }
        }
    }
}
