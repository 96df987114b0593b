/*
 * Renders the editor's save action. A click checks the current draft with AssistantTaskEdit.save,
 * and only a Submit result starts a save. That path sets savingState and launches
 * saveAssistantTask in the given scope, and saveAssistantTask later clears the flag.
 */
package im.app.ui.assistant

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.TopBarButton
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantTaskEdit
import im.core.protocol.AssistantTask
import im.data.network.AssistantApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 编辑页标题栏的保存按钮：保存中显示"保存中"并禁用，防止重复提交；
 * 点击后提交交给 [saveAssistantTask]。
 */
@Composable
internal fun AssistantTaskSaveButton(
    draftState: MutableState<AssistantTaskDraft>,
    savingState: MutableState<Boolean>,
    task: AssistantTask,
    api: AssistantApi,
    onBack: () -> Unit,
    onOff: () -> Unit,
    onGone: () -> Unit,
    onSaved: (AssistantTask) -> Unit,
    scope: CoroutineScope,
) {
    TopBarButton(
        label = if (savingState.value) "保存中" else "保存",
        enabled = !savingState.value,
        modifier = Modifier.padding(end = 12.dp),
        onClick = remember(task, draftState, onBack, scope, onSaved, api, onOff, onGone) {
            {
                // The draft is read when the click happens, not when the lambda was remembered, so
                // edits made since then are what gets saved.
                val s = AssistantTaskEdit.save(draftState.value)
                // 只有校验通过的草稿才会提交
                if (s is AssistantTaskEdit.Save.Submit) {
                    // The flag is set before launching, so the button recomposes disabled and a
                    // second tap cannot start a parallel request. saveAssistantTask resets it in
                    // its finally block.
                    savingState.value = true
                    scope.launch {
                        saveAssistantTask(onSaved, api, task, s, onBack, onOff, onGone, savingState)
                    }
                }
            }
        },
    )
}
