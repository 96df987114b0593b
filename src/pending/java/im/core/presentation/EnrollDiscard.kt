/*
 * Runs discard on the new key's outer value and alias on the IO dispatcher, suspending the caller
 * until it returns.
 */
package im.core.presentation

import im.app.verify.AndroidVerifyDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class EnrollDiscard(
    private val key: AndroidVerifyDevice.NewKey,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            discard(key.outer, key.alias)
        }
    }
}
