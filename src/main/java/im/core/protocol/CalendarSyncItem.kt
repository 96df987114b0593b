/*
 * One sync entry: a required event id, a removal flag, and an optional event.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CalendarSyncItem(
    val eventId: Long,
    val removed: Boolean = false,
    val event: ServerCalendarEvent? = null,
)
