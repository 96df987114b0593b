/*
 * Common event type; every event names the panel it concerns.
 */
package im.core.presentation

sealed interface Event {

    val panelId: Int
}
