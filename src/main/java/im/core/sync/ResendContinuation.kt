@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Resumes a suspended SendQueue.resend. It keeps no saved locals, only the result and label, and
 * re-enters resend with itself.
 */
package im.core.sync

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResendContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::resend as Function3<Any?, Any?, Any?, Any?>)(queue, 0L, this)
    }
}
