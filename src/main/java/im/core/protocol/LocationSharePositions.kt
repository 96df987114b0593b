package im.core.protocol

import kotlinx.serialization.Serializable

/** A list of participant positions in a location share. */
@Serializable
data class LocationSharePositions(val positions: List<LocationSharePosition> = emptyList())
