/*
 * Serializable batch of sync items plus version, hasMore and reset, where absent fields default to
 * empty, zero or false.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CalendarSyncResp(
    val items: List<CalendarSyncItem> = emptyList(),
    val version: Long = 0L,
    val hasMore: Boolean = false,
    val reset: Boolean = false,
)
