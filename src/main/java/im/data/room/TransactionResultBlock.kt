/*
 * Adapts a no-argument suspend block to a scope-taking function, running it directly in the
 * caller's coroutine.
 */
package im.data.room

import kotlinx.coroutines.CoroutineScope

// Runs the transaction block inside a coroutine scope, ignoring the scope itself.
class TransactionResultBlock<T>(
    private val block: suspend () -> T,
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        return block.invoke()
    }
}
