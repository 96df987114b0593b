@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Carries a suspended SendQueue.revoke. The saved ServerMessage is kept across the suspension, and
 * resuming re-enters revoke with this object.
 */
package im.core.sync

import im.core.protocol.ServerMessage
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class RevokeContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedMessage: ServerMessage? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label flags this call as a resume.
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::revoke as Function4<Any?, Any?, Any?, Any?, Any?>)(queue, 0L, 0L, this)
    }
}
