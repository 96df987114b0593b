@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
/*
 * Keeps the saved long of a suspended SendQueue.notifyNotFriend. On resume it stores the outcome
 * and calls notifyNotFriend again with itself.
 */
package im.core.sync

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class NotifyNotFriendContinuation(
    val queue: SendQueue,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var savedLong: Long = 0L

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label flags a resume.
        this.label = this.label or Int.MIN_VALUE
        return queue.notifyNotFriend(0L, this)
    }
}
