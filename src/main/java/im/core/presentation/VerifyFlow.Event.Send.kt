/*
 * Send event for one panel, carrying only that panel's id.
 */
package im.core.presentation

data class Send(
    override val panelId: Int,
) : Event
