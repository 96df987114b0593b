/*
 * Holds resume state for VerifyFlow.guarded: when resumed it stores the result, marks label and
 * calls guarded again with itself.
 */
package im.core.presentation

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class GuardedContinuation(
    private val flow: VerifyFlow,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label = 0

    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing in the sign bit leaves label's lower bits unchanged.
        label = label or Int.MIN_VALUE
        return flow.guarded(null, this)
    }
}
