package im.core.protocol

import kotlinx.serialization.Serializable

/** One participant's position within a location share. */
@Serializable
data class LocationSharePosition(
    val userId: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double = 0.0,
    val heading: Double = -1.0,
    val at: Long = 0,
)
