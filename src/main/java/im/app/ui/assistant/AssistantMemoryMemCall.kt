/*
 * Runs one memory request and turns its failures into toasts or actions instead of exceptions.
 * Cancellation is rethrown so the coroutine still stops. ApiException codes pick a message or a
 * handler, and any other Exception shows a fixed network text.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableIntState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantUi
import java.util.concurrent.CancellationException

internal suspend fun memCall(
    block: suspend () -> Unit,
    onOff: () -> Unit,
    pinning: Boolean,
    reload: MutableIntState
) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        when (e.code) {
            // Codes 4003 and 20008 both show a toast and increment reload; other codes leave
            // reload untouched.
            4003 -> {
                Toasts.show("\u5df2\u7ecf\u4e0d\u5728\u4e86")
                reload.intValue++
            }
            // Code 20000 calls onOff instead of showing a toast.
            20000 -> onOff()
            // The message depends on pinning, so callers must pass whether the request was a pin.
            20005 -> Toasts.show(
                if (pinning) "\u5e38\u9a7b\u6700\u591a 15 \u6761\u30011200 \u5b57"
                else "\u8bb0\u5fc6\u6700\u591a 200 \u6761\uff0c\u8bf7\u5148\u5220\u6389\u4e0d\u7528\u7684"
            )
            20008 -> {
                Toasts.show("\u8fd9\u6761\u8bb0\u5fc6\u521a\u88ab\u6539\u8fc7")
                reload.intValue++
            }
            else -> Toasts.show(AssistantUi.errorText(e.code))
        }
    } catch (e: Exception) {
        Toasts.show("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
    }
}
