/*
 * Supplies two kinds of callback from one class. One is a placement step that lays out three
 * measured children in a row. The other is a lazy-list builder that adds one entry per item and
 * then a fixed trailing entry. The secondary constructors choose the branch and fill the shared
 * first, second and third slots, whose meaning depends on classId.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import im.app.ui.chat.FileHelperInfoLambda
import im.app.ui.me.EditableFieldLambda0

/**
 * Both branches reuse these fields, so each branch casts them back to the type its constructor
 * stored.
 */
class FilePickerLambda5 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val constraints: Long,
    private val height: Int,
    private val second: Any?,
    private val third: Any?,
) : Function1<Any?, Unit> {
    /**
     * The caller supplies classId, and it must be non-zero for placement, because 0 sends the call
     * to the list branch.
     */
    constructor(first: Placeable, height: Int, second: Placeable, constraints: Long, third: Placeable, classId: Int) : this(classId, first, constraints, height, second, third)
    /**
     * Always builds the list variant, and constraints and height are passed on to each item's
     * content.
     */
    constructor(items: List<*>, constraints: Long, height: Int, recording: MutableState<Any?>, createFile: Function0<Unit>) : this(classId = 0, first = items, constraints = constraints, height = height, second = recording, third = createFile)
    override fun invoke(p0: Any?) {
        when (classId) {
            0 -> invoke(p0 as LazyListIntervalContent)
            else -> {
                // Left item at the start, right item at the end, middle item centred; all vertically centred.
                val scope = p0 as Placeable.PlacementScope
                // With height 100, maxWidth 300 and children sized 40x40, 50x50 and 100x20, the
                // first lands at (0,30), the second at (250,25) and the third at (100,40).
                // placeRelative mirrors x in right-to-left layouts.
                with(scope) {
                    (first as Placeable).placeRelative(x = 0, y = (height - (first as Placeable).height) / 2)
                    (second as Placeable).placeRelative(x = Constraints(constraints).maxWidth - (second as Placeable).width, y = (height - (second as Placeable).height) / 2)
                    (third as Placeable).placeRelative(x = (Constraints(constraints).maxWidth - (third as Placeable).width) / 2, y = (height - (third as Placeable).height) / 2)
                }
            }
        }
    }
    private fun invoke(content: LazyListIntervalContent) {
        val items = first as List<*>
        content.items(
            count = items.size,
            key = AlbumListItems2(EditableFieldLambda0(21), items, 1),
            contentType = AlbumListItems3(items, 25),
            itemContent = composableLambdaInstance(-632812321, true, PdfListItemsIndexed3(items, constraints, height, second as MutableState<Any?>)) as @Composable LazyItemScope.(Int) -> Unit,
        )
        // The fixed "system" key must differ from every key the per-item key function produces,
        // since a lazy list rejects duplicate keys. This entry always comes after all the items.
        content.item(key = "system", content = composableLambdaInstance(1941410250, true, FileHelperInfoLambda(9, third as Function0<Unit>)) as @Composable LazyItemScope.() -> Unit)
    }
}
