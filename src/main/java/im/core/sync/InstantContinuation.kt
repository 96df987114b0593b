@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Holds the suspended state of SendQueue.instant: a long, the FileApiImpl in use and three
 * strings. invokeSuspend stores the resumed value and re-enters instant with this object.
 */
package im.core.sync

import im.data.network.FileApiImpl
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class InstantContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedLong: Long = 0L

    var savedApi: FileApiImpl? = null

    var savedString1: String? = null

    var savedString2: String? = null

    var savedString3: String? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label signals a resume.
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::instant as Function7<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?>)(queue, null, null, null, null, null, this)
    }
}
