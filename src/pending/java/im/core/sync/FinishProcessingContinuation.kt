@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Saves the state of a suspended SendQueue.finishProcessing, a Ref holder and a string, so the
 * call can pick up where it stopped.
 */
package im.core.sync

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class FinishProcessingContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedRef: Ref.ObjectRef<*>? = null

    var savedString: String? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label marks a resumption.
        this.label = this.label or Int.MIN_VALUE
        return queue.finishProcessing(0L, null, null, this)
    }
}
