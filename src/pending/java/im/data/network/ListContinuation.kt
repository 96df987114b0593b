/*
 * Resumes AppApi.list: it stores the delivered result, sets the label's sign bit, then calls list
 * again with itself.
 */
package im.data.network

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ListContinuation(
    val api: AppApi,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return api.list(0L, null, this)
    }
}
