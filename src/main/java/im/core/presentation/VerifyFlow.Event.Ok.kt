/*
 * Ok event for one panel, carrying only that panel's id.
 */
package im.core.presentation

data class Ok(
    override val panelId: Int,
) : Event
