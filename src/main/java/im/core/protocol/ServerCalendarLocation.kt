/*
 * Serializable named place with an address and latitude/longitude coordinates.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty text and 0.0.
 */
@Serializable
data class ServerCalendarLocation(val name: String = "", val address: String = "", val lat: Double = 0.0, val lng: Double = 0.0)
