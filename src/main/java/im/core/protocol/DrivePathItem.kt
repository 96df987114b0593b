/*
 * Serializable value that pairs a numeric node id with a name.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class DrivePathItem public constructor(
    public val nodeId: Long,
    public val name: String,
)
