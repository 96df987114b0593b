/*
 * Binds an id to a Long callback so it works as a no-argument action; every classId passes the
 * same id to block.
 */
package im.app.ui.chat

internal class ChatScreenLambda76(private val classId: Int, val id: Long, private val block: (Long) -> Unit) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> { block.invoke(id) }
            1 -> { block.invoke(id) }
            2 -> { block.invoke(id) }
            3 -> { block.invoke(id) }
            4 -> { block.invoke(id) }
            5 -> { block.invoke(id) }
            else -> { block.invoke(id) }
        }
    }
}
