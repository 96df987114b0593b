/*
 * Serializable value that pairs a name with a Long size.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class DrivePrepareItem public constructor(
    public val name: String,
    public val size: Long,
)
