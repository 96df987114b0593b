/*
 * Both kind values behave identically. The code string is read from the block each time the
 * callback fires, not copied at construction, and no return value from the action is used.
 */
package im.app.ui.chat

import im.core.presentation.MdBlock

// Hands a code block's text to the given action.
class CodeCopyAction(
    private val item: Function1<String, Any?>,
    private val block: MdBlock.Code,
    private val kind: Int,
) : Function0<Any> {
    override fun invoke(): Any {
        when (this.kind) {
            0 -> {
                val code = block.code
                this.item.invoke(code)
                return Unit
            }
            else -> {
                val code = block.code
                this.item.invoke(code)
                return Unit
            }
        }
    }
}
