/*
 * Builds the save button for the memory edit page as a composable lambda object, so an instance
 * can be passed wherever composable content is expected. A tap resolves the chosen category and
 * passes it, with the edited fields, to AssistantMemoryUi.save, which compares them against the
 * original. Validation outcomes become toasts, and an unchanged result just goes back. A Submit
 * result sets saving and launches saveAssistantMemoryEdit in the given scope. The shared saving state drives
 * the label, the enabled flag and the tap guard. This class only ever sets saving to true, never
 * back to false.
 */
package im.app.ui.assistant

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.app.ui.components.TopBarButton
import im.app.ui.components.Toasts
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantMemoryUi.Save
import im.core.protocol.AssistantMemory
import im.data.network.AssistantApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save button in the top bar of the memory edit page; taps are ignored while a save is running.
internal class AssistantMemorySaveButton(
    private val original: AssistantMemory,
    private val options: ArrayList<AssistantMemoryUi.Category>,
    private val choice: MutableIntState,
    private val customName: MutableState<String>,
    private val title: MutableState<String>,
    private val text: MutableState<String>,
    private val pinned: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val api: AssistantApi,
    private val onSaved: (AssistantMemory) -> Unit,
    private val onOff: () -> Unit,
    private val onConflict: () -> Unit,
    private val saving: MutableState<Boolean>,
) : @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        TopBarButton(
            label = if (saving.value) "请稍候…" else "保存",
            onClick = {
                if (!saving.value) {
                    // An index outside options falls back to a custom category named by the typed
                    // text. For example, with three options a choice of 3 or -1 yields
                    // Category("custom", customName.value).
                    val category = options.getOrNull(choice.intValue)
                        ?: AssistantMemoryUi.Category("custom", customName.value)
                    // Every field is read at tap time, so the check always sees the latest edits.
                    when (val save = AssistantMemoryUi.save(original, category, title.value, text.value, pinned.value)) {
                        Save.NoKindName -> Toasts.show("请输入类别名")
                        Save.Empty -> Toasts.show("请输入")
                        is Save.TooLong -> Toasts.show(save.hint)
                        Save.Unchanged -> onBack() // nothing changed, just leave
                        is Save.Submit -> {
                            // The flag is set before the coroutine launches, so a second tap that
                            // arrives before recomposition already fails the guard above. It also
                            // disables the button and swaps in the waiting label.
                            saving.value = true
                            // The work runs in the caller's scope, so it is cancelled along with
                            // that scope rather than with this button.
                            scope.launch {
                                saveAssistantMemoryEdit(
                                    chain = api,
                                    memory = original,
                                    save = save,
                                    onSaved = onSaved,
                                    onBack = onBack,
                                    onOff = onOff,
                                    onConflict = onConflict,
                                    saving = saving,
                                )
                            }
                        }
                    }
                }
            },
            enabled = !saving.value,
            modifier = Modifier.padding(end = 8.dp),
        )
    }
}
