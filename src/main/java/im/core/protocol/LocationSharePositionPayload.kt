package im.core.protocol

import kotlinx.serialization.Serializable

/** A single position update for a location share. */
@Serializable
data class LocationSharePositionPayload(
    val shareId: Long = 0,
    val cid: Long = 0,
    val userId: Long = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracy: Double = 0.0,
    val heading: Double = -1.0,
    val at: Long = 0,
)
