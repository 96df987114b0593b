/*
 * Click action that hands one value from the captured message to the openAt callback; which value
 * depends on classId.
 */
package im.app.ui.chat

import im.core.model.Message

internal class OpenMessageAction : Function0<Unit> {
    private val openAt: Function1<Any?, Unit>
    private val message: Message
    private val classId: Int

    public constructor(openAt: Function1<Any?, Unit>, message: Message, classId: Int) {
        this.openAt = openAt
        this.message = message
        this.classId = classId
    }

    override fun invoke() {
        when (classId) {
            0 -> {
                openAt.invoke(message.msgSeq)
            }
            1 -> {
                openAt.invoke(message.msgSeq)
            }
            else -> {
                // Values 0 and 1 both pass msgSeq and any other value passes senderId, so the
                // callback receives either a sequence number or a sender id depending on how the
                // action was built.
                openAt.invoke(message.senderId)
            }
        }
    }
}
