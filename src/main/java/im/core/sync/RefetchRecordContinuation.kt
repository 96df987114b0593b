@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Keeps the saved long of a suspended SendQueue.refetchRecord, which refetchOnAuthenticated calls
 * once per tracked chat. On resume it re-enters refetchRecord.
 */
package im.core.sync

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class RefetchRecordContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedLong: Long = 0L

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label marks a resume.
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::refetchRecord as Function3<Any?, Any?, Any?, Any?>)(queue, 0L, this)
    }
}
