/*
 * Forwards emissions by classId: 0 wraps the list in ChatViewModel.Window with the fixed limit for
 * a FlowCollector; any other value sends IndexedValue(limit, value) to a SendChannel, then yields.
 */
package im.app.ui.chat

import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelWindowCollector(
    private val target: Any,
    private val limit: Int,
    private val classId: Int,
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) = when (classId) {
        0 -> (target as FlowCollector<Any?>).emit(ChatViewModel.Window(limit, value as List<Nothing>))
        else -> { (target as SendChannel<Any?>).send(IndexedValue(limit, value)); yield() }
    }
}
