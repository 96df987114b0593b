/*
 * Composes one row of the assistant history list. It takes the session at index, starts the next
 * page load when the row is near the end of the list, and shows the session in an AssistantCard
 * with remembered open and delete actions. Remembered callbacks are rebuilt only when their keys
 * change, so rows keep the same lambdas across recompositions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.assistant

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import im.app.ui.chat.ChatInputBarStickerPageAction
import im.core.presentation.TimeFormatter
import im.core.protocol.AssistantSession
import im.data.network.AssistantApi
import kotlinx.coroutines.CoroutineScope

internal class AssistantHistoryItem(
    private val items: List<*>,
    private val itemsInlined: SnapshotStateList<AssistantSession>,
    private val scope: CoroutineScope,
    private val api: AssistantApi,
    private val onAction: (AssistantSession) -> Unit,
    private val more: MutableState<Boolean>,
    private val cursor: MutableState<String>,
    private val menuFor: MutableState<AssistantSession?>,
    private val time: TimeFormatter,
) : Function4<LazyItemScopeImpl, Int, ComposerImpl, Int, Unit> {
    override fun invoke(itemScope: LazyItemScopeImpl, index: Int, composer: ComposerImpl, changedFlags: Int) {
        var changedMask = changedFlags
        // The bits for itemScope are 4 when it changed and 2 when it did not. The bits for index
        // follow the same pattern, as 32 and 16.
        if ((changedMask and 6) == 0) {
            changedMask = changedMask or if (composer.changed(itemScope)) 4 else 2
        }
        if ((changedMask and 48) == 0) {
            changedMask = changedMask or if (composer.changed(index)) 32 else 16
        }
        // When neither itemScope nor index changed and recomposition is not forced, the row's
        // earlier output is kept.
        if ((changedMask and 147) == 146) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        val currentItem = this.items[index] as AssistantSession
        composer.startReplaceGroup(-1104910309)
        composer.startReplaceGroup(102904695)
        // The next page is requested once one of the last five items is composed.
        val keepLoading = itemsInlined.size - 5
        val empty = Composer.Empty
        // For example, with 20 items keepLoading is 15, so indices 15 to 19 trigger a load. With
        // fewer than five items, every row does.
        if (index >= keepLoading) {
            val temp = itemsInlined.size
            composer.startReplaceGroup(-1224400529)
            val moreChanged = composer.changedInstance(scope) or composer.changedInstance(api)
            var moreLoader = composer.rememberedValue()
            // The loader is rebuilt only when the scope or api instance changes. Changes to more,
            // cursor or items do not rebuild it.
            if (moreChanged || moreLoader === empty) {
                moreLoader = AssistantHistoryMore(scope, more, cursor, api, itemsInlined)
                composer.updateRememberedValue(moreLoader)
            }
            val loader = moreLoader as AssistantHistoryMore
            composer.endReplaceGroup()
            // The effect is keyed on the list size, so it runs again after each page grows the
            // list. Several tail rows may run it at once, and the more flag lets only one fetch
            // start.
            (@Composable { LaunchedEffect(temp) { loader.run() } } as (Composer, Int) -> Unit)(composer, 0)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1633490746)
        // The open action is rebuilt when onAction or the session changes.
        val openChanged = composer.changed(onAction) or composer.changedInstance(currentItem)
        var onOpen = composer.rememberedValue()
        if (openChanged || onOpen === empty) {
            onOpen = ChatInputBarStickerPageAction(4, onAction, currentItem)
            composer.updateRememberedValue(onOpen)
        }
        @Suppress("UNCHECKED_CAST")
        val openAction = onOpen as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1633490746)
        val deleteChanged = composer.changedInstance(currentItem)
        var onDelete = composer.rememberedValue()
        if (deleteChanged || onDelete === empty) {
            // The delete action is built from the session and menuFor, and is passed to the card
            // as its onAction.
            onDelete = ChatInputBarStickerPageAction(5, currentItem, menuFor)
            composer.updateRememberedValue(onDelete)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        (@Composable {
            AssistantCard(
                openAction,
                onDelete as () -> Unit,
                PaddingValues(
                    16.dp,
                    12.dp,
                    16.dp,
                    12.dp
                ),
                64.dp,
            ) { SessionLines(currentItem, time.listTime(currentItem.updatedAt, System.currentTimeMillis())) }
        } as (Composer, Int) -> Unit)(composer, 28032)
        // Closes the group opened before the paging check. Every start and end must balance.
        composer.endReplaceGroup()
    }
}
