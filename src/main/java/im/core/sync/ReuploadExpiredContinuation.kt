@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Holds the message and file content of a suspended SendQueue.reuploadExpired so the call can
 * continue after suspending. invokeSuspend stores the result and re-enters reuploadExpired.
 */
package im.core.sync

import im.core.model.Message
import im.core.protocol.FileContent
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReuploadExpiredContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedMessage: Message? = null

    var savedContent: FileContent? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label flags a resume.
        this.label = this.label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (SendQueue::reuploadExpired as Function3<Any?, Any?, Any?, Any?>)(queue, null, this)
    }
}
