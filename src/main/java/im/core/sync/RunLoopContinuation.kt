@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Keeps the saved Message of a suspended SendQueue.runLoop. On resume it stores the result and
 * re-enters runLoop with itself.
 */
package im.core.sync

import im.core.model.Message
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class RunLoopContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedMessage: Message? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label marks a resume.
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::runLoop as Function2<Any?, Any?, Any?>)(queue, this)
    }
}
