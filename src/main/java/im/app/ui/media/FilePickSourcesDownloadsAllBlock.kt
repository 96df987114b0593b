/*
 * Suspends until the account's downloads item flow emits, then returns that first value. Label 0
 * starts the wait, and label 1 returns the resumed value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.media

import im.app.AccountSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class FilePickSourcesDownloadsAllBlock(
    private val account: AccountSession,
    continuation: Continuation<Any?>?,
) : SuspendLambda(2, continuation), Function2<CoroutineScope, Continuation<Any?>?, Any?> {
    var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return FilePickSourcesDownloadsAllBlock(account, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Any?>?): Any? {
        return (create(scope, continuation!!) as FilePickSourcesDownloadsAllBlock).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // The identity map leaves each emitted value unchanged.
                val mapped = account.downloads.items.map { it }
                // Label is set first, so a later resumption lands in branch 1.
                label = 1
                // Resumes this block with the first value once it is available.
                val block: suspend () -> Any? = { mapped.first() }
                // If first returns at once, its value is returned here; otherwise the suspension
                // marker is returned, and resumption calls invokeSuspend again.
                return block.startCoroutineUninterceptedOrReturn(this)
            }
            // Rethrows any failure delivered on resumption.
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
