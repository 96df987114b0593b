/*
 * Builds a new Compose state seeded from one memory field, chosen by kind: 0 title, 1 text, any
 * other value pinned.
 */
package im.app.ui.assistant

import androidx.compose.runtime.mutableStateOf

import im.core.protocol.AssistantMemory

class AssistantMemoryStateLambda(private val memory: AssistantMemory, private val kind: Int) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            0 -> mutableStateOf(memory.title)
            1 -> mutableStateOf(memory.text)
            else -> mutableStateOf(memory.pinned)
        }
}
