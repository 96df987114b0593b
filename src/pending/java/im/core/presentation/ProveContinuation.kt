/*
 * Holds resume state for VerifyFlow.prove: when resumed it stores the result, sets label's sign
 * bit and calls prove again with null and false arguments and itself.
 */
package im.core.presentation

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class ProveContinuation(
    private val flow: VerifyFlow,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label = 0

    var result: Any? = null

    var savedInt = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return flow.prove(null, null, false, false, null, null, null, this)
    }
}
