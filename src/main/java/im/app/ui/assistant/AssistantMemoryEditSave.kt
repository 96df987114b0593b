/*
 * Submits an edited memory with the version it was loaded at, then returns the updated entry and
 * leaves, or maps the failure to a toast and callbacks; saving is reset on every path.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantUi
import im.core.protocol.AssistantMemory
import im.data.network.AssistantApi
import java.util.concurrent.CancellationException

/**
 * 提交对一条记忆的修改；服务端拒绝时提示原因，已删除或版本冲突时通知调用方并返回。
 */
internal suspend fun saveAssistantMemoryEdit(
    chain: AssistantApi,
    memory: AssistantMemory,
    save: AssistantMemoryUi.Save.Submit,
    onSaved: (AssistantMemory) -> Unit,
    onBack: () -> Unit,
    onOff: () -> Unit,
    onConflict: () -> Unit,
    saving: MutableState<Boolean>,
) {
    try {
        val next =
            chain.updateMemory(
                memory.id,
                save.category.kind,
                save.category.name,
                save.title,
                save.text,
                save.pinned,
                memory.ver,
            )
        // onSaved runs before onBack so the caller has the new entry before the screen closes.
        onSaved(next)
        onBack()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled save is not shown as a network error; finally still clears
        // saving.
        throw e
    } catch (e: ApiException) {
        when (e.code) {
            20000 -> onOff()

            // The limit message depends on whether the edit pins the memory.
            20005 -> {
                Toasts.show(
                    if (save.pinned) "常驻最多 15 条、1200 字"
                    else "记忆最多 200 条，请先删掉不用的"
                )
            }

            // A deleted or already-changed entry calls onConflict first, and then the screen
            // closes.
            4003, 20008 -> {
                Toasts.show(if (e.code == 4003) "已经不在了" else "这条记忆刚被改过")
                onConflict()
                onBack()
            }

            else -> Toasts.show(AssistantUi.errorText(e.code))
        }
    } catch (e: Exception) {
        Toasts.show("网络不可用，请稍后再试")
    } finally {
        saving.value = false
    }
}
