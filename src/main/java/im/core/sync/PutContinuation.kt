@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Holds the state of a suspended SendQueue.put: three untyped values, a string, the FileApiImpl
 * and the OkHttpObjectStorage in use. On resume it re-enters put with itself.
 */
package im.core.sync

import im.data.network.FileApiImpl
import im.data.network.OkHttpObjectStorage
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PutContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var saved0: Any? = null

    var saved1: Any? = null

    var saved2: Any? = null

    var saved3: String? = null

    var saved4: FileApiImpl? = null

    var saved5: OkHttpObjectStorage? = null

    /**
     * put may fail with IOException, which the annotation declares to Java callers of
     * invokeSuspend.
     */
    @Throws(IOException::class)
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::put as Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>)(queue, null, null, null, null, this)
    }
}
