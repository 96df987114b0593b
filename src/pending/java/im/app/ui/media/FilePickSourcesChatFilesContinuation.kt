/*
 * Keeps the account, messages, index map, last result and label of PhotoStamp.chatFiles across
 * suspensions, and re-enters chatFiles on each resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.media

import im.app.AccountSession
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FilePickSourcesChatFilesContinuation(
    private val owner: PhotoStamp,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    // Values kept across suspension points of chatFiles.
    var account: AccountSession? = null
    var messages: List<*>? = null
    var index: LinkedHashMap<*, *>? = null
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Flags label's sign bit before calling chatFiles again with null in place of its first
        // argument.
        label = label or Int.MIN_VALUE
        return owner.chatFiles(null, this)
    }
}
