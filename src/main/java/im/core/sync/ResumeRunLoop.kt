/*
 * Starts uploadLoop concurrently in the given scope, then runs runLoop in the caller.
 */
package im.core.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend inline fun SendQueue.resumeRunLoop(scope: CoroutineScope) {
    scope.launch { resumeUploadLoop() }
    runLoop()
}
