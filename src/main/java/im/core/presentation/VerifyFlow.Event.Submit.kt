/*
 * Submit event for a panel, carrying the entered string value.
 */
package im.core.presentation

data class Submit(
    override val panelId: Int,

    val value: String,
) : Event
