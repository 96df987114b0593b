/*
 * Keeps every argument of one PickPreview call, so the same preview can be called again with a new
 * Composer. Both classId values lead to the same call. Before use, the two callbacks stored as
 * Function1 are cast back to functions taking one argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import im.core.presentation.PickSelection
import im.core.presentation.AlbumImage

// Calls PickPreview again with the captured arguments.
class PickPreviewKtExternalSyntheticLambda7(
    val items: List<*>,
    val index: Int,
    val selection: PickSelection,
    val flag: Boolean,
    val secondFlag: Boolean,
    val label: String,
    val extras: Map<*, *>,
    val firstCallback: Function1<*, *>,
    val firstAction: () -> Unit,
    val secondCallback: Function1<*, *>,
    val secondAction: () -> Unit,
    changed: Int,
    val classId: Int,
) : (Composer, Int) -> Unit {

    /**
     * The changed value given to invoke is not passed on. Each call instead passes a fixed value
     * through updateChangedFlags.
     */
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> (@androidx.compose.runtime.Composable { PickPreview(items as List<AlbumImage>, index, selection, flag, secondFlag, label, extras as Map<Long, AlbumImage>, firstCallback as (Any?) -> Unit, firstAction, secondCallback as (Any?) -> Unit, secondAction) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(113246209))
            else -> (@androidx.compose.runtime.Composable { PickPreview(items as List<AlbumImage>, index, selection, flag, secondFlag, label, extras as Map<Long, AlbumImage>, firstCallback as (Any?) -> Unit, firstAction, secondCallback as (Any?) -> Unit, secondAction) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(113246209))
        }
    }
}
