/*
 * Serializable outcome for one name; missing fields decode as false, zero code and zero node id.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class DrivePrepareResult public constructor(
    public val name: String,
    public val ok: Boolean = false,
    public val code: Int = 0,
    public val conflictNodeId: Long = 0L,
)
