/*
 * Calls the function the ref holds at invoke time, and the ref must be set by then.
 */
package im.app.ui.chat

import kotlin.jvm.internal.Ref

class ChatInputBarLambda39(val ref: Ref.ObjectRef<() -> Unit>, val classId: Int) : () -> Unit {
    override fun invoke() {
        ref.element!!.invoke()
    }
}
