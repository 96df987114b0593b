/*
 * Carries one server-sent event as its sequence number, event name and data text.
 */
package im.core.sync.assistant

internal data class SseEvent(val seq: Int, val event: String, val data: String)
