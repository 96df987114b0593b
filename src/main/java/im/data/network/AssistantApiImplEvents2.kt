/*
 * Reads Server-Sent Events text one line at a time, collects the fields in the shared
 * AssistantApiImpl.Pending state, and passes a finished SseEvent to onEvent at each blank line.
 */
package im.data.network

import im.core.sync.assistant.SseEvent

/** 解析单行；事件分隔空行时触发 [onEvent]。 */
internal class SseLineHandler(
    private val parser: AssistantApiImpl.Pending,
    private val onEvent: suspend (SseEvent) -> Unit,
) {
    suspend operator fun invoke(rawLine: String) {
        // The trailing CR is dropped so that CRLF streams parse the same as LF ones.
        val line = rawLine.removeSuffix("\r")
        val p = parser
        var outEvent: SseEvent? = null
        when {
            line.isEmpty() -> {
                // Blank lines with no data and no event name emit nothing.
                if (p.left || p.id.isNotEmpty()) {
                    outEvent = SseEvent(p.type, p.id.ifEmpty { "message" }, p.cont.toString())
                }
                p.type = 0
                p.id = ""
                p.cont.setLength(0)
                p.left = false
            }
            line.startsWith(":") -> Unit // 注释行，忽略
            else -> {
                val colon = line.indexOf(':')
                val field = if (colon < 0) line else line.substring(0, colon)
                var value = if (colon < 0) "" else line.substring(colon + 1)
                // Only one leading space is dropped, so "data:  x" yields " x".
                if (value.startsWith(" ")) value = value.substring(1)
                when (field) {
                    "event" -> p.id = value
                    "data" -> {
                        // Repeated data lines are joined with newlines, so "a" then "b" gives
                        // "a\nb".
                        if (p.left) p.cont.append('\n')
                        p.cont.append(value)
                        p.left = true
                    }
                    "id" -> p.type = value.trim().toIntOrNull() ?: 0
                }
            }
        }
        // This runs after the reset, so onEvent sees cleared parser state.
        outEvent?.let { onEvent(it) }
    }
}
