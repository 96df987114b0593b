/*
 * Serializable hold id, expiry and item list; absent fields decode as zero or empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class DrivePrepared public constructor(
    public val holdId: Long = 0L,
    public val expiresAt: Long = 0L,
    public val items: List<DrivePrepareResult> = listOf(),
)
