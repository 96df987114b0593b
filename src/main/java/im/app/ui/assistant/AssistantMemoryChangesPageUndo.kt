/*
 * Undoing a change card: the server call uses only the card's main id, then every list entry whose
 * id appears in the card's ids is marked undone. Each failure becomes a toast, a reload, or the
 * onOff callback, and busy is cleared on every outcome.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantUi
import im.core.protocol.AssistantMemoryChange
import im.data.network.AssistantApi

import java.util.concurrent.CancellationException

// Undoes the changes of a card and marks every change of the card as undone in the list.
internal class AssistantMemoryChangesPageUndo(
    private val api: AssistantApi,
    private val card: AssistantMemoryUi.ChangeCard,
    private val list: SnapshotStateList<AssistantMemoryChange>,
    private val onUndone: () -> Unit,
    private val onOff: () -> Unit,
    private val reload: MutableIntState,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() = try {
        api.undoMemoryChange(card.main.id)
        // Turning the ids into a set makes each membership check constant time, and duplicate ids
        // collapse into one.
        val ids = card.ids.toSet()
        // The entry is swapped for a copy by index so that the snapshot list records a write and
        // observers recompose; other entries keep their instances.
        for (i in list.indices) if (list[i].id in ids) list[i] = list[i].copy(undone = true)
        Toasts.show("已撤销")
        onUndone()
    } catch (e: CancellationException) {
        // The broad Exception catch below would otherwise swallow cancellation and show the
        // network toast for a cancelled coroutine.
        throw e
    } catch (e: ApiException) {
        when (e.code) {
            // The memory is gone: bump the reload counter so the list refreshes.
            4003 -> {
                Toasts.show("已经不在了")
                // The counter's value has no meaning of its own; only the change matters to
                // whoever reads it.
                reload.intValue += 1
            }

            20000 -> onOff()
            20008 -> Toasts.show("这条记忆之后又改过，不能撤销")
            else -> Toasts.show(AssistantUi.errorText(e.code))
        }
    } catch (_: Exception) {
        Toasts.show("网络不可用，请稍后再试")
    } finally {
        // The flag is reset after success, after every handled error and after cancellation.
        busy.value = false
    }
}
