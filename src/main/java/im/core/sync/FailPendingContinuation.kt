@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Carries the state of a suspended SendQueue.failPending call (a saved long, message and int). On
 * resume it re-enters failPending with itself.
 */
package im.core.sync

import im.core.model.Message
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FailPendingContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedLong: Long = 0L

    var savedMessage: Message? = null

    var savedInt: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label flags this continuation as resuming.
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::failPending as Function4<Any?, Any?, Any?, Any?, Any?>)(queue, 0L, 0, this)
    }
}
