@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda for two composables: kind 0 calls ZoomablePage again and kind 1 calls
 * AppGraph.PickerSheet again, each with the arguments saved at creation. Both public constructors
 * put their arguments into the same six generic slots, three function slots, index and changed.
 * Invoke casts the slots back by kind and sets bit 0 of changed through updateChangedFlags before
 * the call.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.core.presentation.ViewerImage

/** 重组时重新调用 [ZoomablePage]（kind 0）或 PickerSheet（kind 1）。 */
internal class ImageViewerScreenKtExternalSyntheticLambda9 private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val index: Int,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val last: Function<*>,
    val changed: Int,
) : (ComposerImpl, Int) -> Unit {

    constructor(
        application: ImApplication,
        session: AccountSession,
        image: ViewerImage,
        page: Int,
        pagerState: PagerState,
        drag: DismissDrag,
        settle: PagerSettle,
        firstAction: () -> Unit,
        secondAction: () -> Unit,
        thirdAction: () -> Unit,
        changed: Int,
    ) : this(0, application, session, image, page, pagerState, drag, settle, firstAction, secondAction, thirdAction, changed)

    /**
     * The slots are filled out of parameter order: firstCallback goes to third, selectedIndex to
     * index and secondText to fourth. This lets invoke pass first, second, index, the two actions,
     * and then the callbacks and texts in PickerSheet's order.
     */
    constructor(
        text: String,
        items: List<*>,
        selectedIndex: Int,
        firstAction: () -> Unit,
        secondAction: () -> Unit,
        firstCallback: Function1<*, *>,
        secondText: String,
        secondCallback: Function1<*, *>,
        thirdText: String,
        content: ComposableLambdaImpl,
        changed: Int,
    ) : this(1, text, items, firstCallback, selectedIndex, secondText, secondCallback, thirdText, firstAction, secondAction, content, changed)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: ComposerImpl, force: Int) {
        val updateChangedFlags = updateChangedFlags(changed or 1)
        // Any kind other than 0 takes the PickerSheet branch. The casts there must match the slot
        // layout of the second constructor, or a ClassCastException is thrown at recomposition.
        when (kind) {
            0 -> (@androidx.compose.runtime.Composable { ZoomablePage(first as ImApplication, second as AccountSession, third as ViewerImage, index,
                fourth as PagerState, fifth as DismissDrag, sixth as PagerSettle,
                firstAction, secondAction, last as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
            else -> (@androidx.compose.runtime.Composable { PickerSheet(first as String, second as List<String>, index, firstAction, secondAction,
                third as (Any?) -> Unit, fourth as String, fifth as (Any?) -> Unit, sixth as String,
                { (last as ComposableLambdaImpl).invoke(androidx.compose.runtime.currentComposer, 0) }) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
        }
    }
}
