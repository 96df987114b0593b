/*
 * Transport output: either received text or a close code with its reason.
 */
package im.core.network

sealed interface TransportEvent {
    data class Message(val text: String) : TransportEvent
    data class Closed(val code: Int, val reason: String) : TransportEvent
}
