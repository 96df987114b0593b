package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.sync.FileHash
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Runs the block, shows a toast on failure and always clears the busy flag
fun busyRun(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    scope.launch { try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { Toasts.show(FileHash.switchError(e)) } finally { busy.value = false } }
}
