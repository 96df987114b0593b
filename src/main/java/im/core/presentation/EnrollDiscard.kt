/*
 * Runs discard on the new key's outer value and alias on the IO dispatcher, suspending the caller
 * until it returns.
 */
package im.core.presentation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EnrollDiscard(
    private val key: Verify.NewKey,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            key.repository.discard(key.alias)
        }
    }
}
