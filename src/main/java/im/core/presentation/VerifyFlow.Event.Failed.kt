/*
 * Failed event for a panel, carrying the exception that occurred.
 */
package im.core.presentation

data class Failed(
    override val panelId: Int,

    val error: Exception,
) : Event
