/*
 * Opens the file helper through the account session and passes the result to the callback in open,
 * logging and toasting ordinary failures.
 */
package im.app.ui.conversations

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ImLog
import java.util.concurrent.CancellationException

internal suspend fun openFileHelperSafely(account: AccountSession, busy: MutableState<Boolean>, open: MutableState<(Any?) -> Any?>) {
  try {
    // An exception thrown by the callback is caught below, just as one from the session call is.
    open.value.invoke(account.openFileHelper())
  } catch (e: CancellationException) {
    // Cancellation propagates instead of being reported as a failure.
    throw e
  } catch (e: Exception) {
    ImLog.sink.log('W', "FileHelper", "open file helper failed", e)
    Toasts.show("打不开文件传输助手，请稍后再试")
  } finally {
    // Runs after success, failure or cancellation, so busy never stays true once the attempt ends.
    busy.value = false
  }
}
