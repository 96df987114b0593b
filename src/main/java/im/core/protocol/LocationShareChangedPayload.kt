/*
 * Serializable payload pairing a cid with a share that may be null.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LocationShareChangedPayload(
    val cid: Long = 0,
    val share: LocationShare? = null,
)
