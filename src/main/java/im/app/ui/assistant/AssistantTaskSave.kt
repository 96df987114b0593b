/*
 * Sends a validated draft to the server and turns each outcome into a toast plus calls to the
 * caller's callbacks.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantTaskEdit
import im.core.presentation.AssistantUi
import im.core.protocol.AssistantTask
import im.data.network.AssistantApi
import java.util.concurrent.CancellationException

/**
 * 提交编辑：成功提示"已保存"并返回；1000 提示时间已经过去；任务没了 (4003) 通知 [onGone] 并返回；
 * 4003 以外的 20000 落 [onOff]；其余用 [AssistantUi.errorText]。结束时清除保存中状态。
 */
internal suspend fun saveAssistantTask(
    onSaved: (AssistantTask) -> Unit,
    api: AssistantApi,
    task: AssistantTask,
    s: AssistantTaskEdit.Save.Submit,
    onBack: () -> Unit,
    onOff: () -> Unit,
    onGone: () -> Unit,
    saving: MutableState<Boolean>,
) {
    try {
        val updated = api.updateTask(task.id, s.name ?: task.name, s.rule ?: task.rule, s.prompt ?: task.prompt)
        // onSaved and onBack run only after updateTask returns. Any thrown error skips both, so
        // the editor stays open unless the code is 4003.
        onSaved(updated)
        Toasts.show("已保存")
        onBack()
    } catch (error: CancellationException) {
        // This is rethrown so coroutine cancellation propagates instead of being caught below and
        // shown as a network error.
        throw error
    } catch (error: ApiException) {
        when (error.code) {
            1000 -> Toasts.show("请检查时间：不能是已经过去的时间")
            4003 -> {
                Toasts.show("已经不在了")
                onGone()
                onBack()
            }
            20000 -> onOff()
            else -> Toasts.show(AssistantUi.errorText(error.code))
        }
    } catch (_: Exception) {
        // This catches any other exception, including one thrown by onSaved or onBack after a
        // successful update, and shows the same network message.
        Toasts.show("网络不可用，请稍后再试")
    } finally {
        saving.value = false
    }
}
