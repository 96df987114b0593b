/*
 * Resumes AppApi.set: each resume stores the delivered result and calls set again with this
 * object, whose serializer and json fields persist across those calls.
 */
package im.data.network

import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonImpl

/**
 * Continuation cho AppApi.set(...): khi được resume sẽ gọi lại chính set().
 */
class SetContinuation(
    val api: AppApi,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    var result: Any? = null
    var label: Int = 0

    // Trạng thái giữ lại giữa các lần resume của set()
    var serializer: KSerializer<*>? = null
    var json: JsonImpl? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR-ing in the sign bit leaves it set after every resume.
        label = label or Int.MIN_VALUE
        return api.set(0L, 0L, null, false, this)
    }
}
