/*
 * Serves as a toggle callback: each call launches, in the given scope, a request that sets the
 * task's enabled flag to the toggle value.
 */
package im.app.ui.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantTask
import im.data.network.AssistantApi
import kotlinx.coroutines.CoroutineScope

internal class TaskToggleHandler(
    private val scope: CoroutineScope,
    private val api: AssistantApi,
    private val task: AssistantTask,
    private val items: SnapshotStateList<AssistantTask>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        scope.launchCatching { SetTaskEnabled(api, task, on, items).run() }
    }
}
