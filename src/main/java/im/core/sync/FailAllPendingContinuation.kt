@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Resumes a suspended SendQueue.failAllPending, keeping the iterator it was walking across the
 * suspension.
 */
package im.core.sync

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FailAllPendingContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var iterator: Iterator<*>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label marks this call as a resumption.
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::failAllPending as Function2<Any?, Any?, Any?>)(queue, this)
    }
}
