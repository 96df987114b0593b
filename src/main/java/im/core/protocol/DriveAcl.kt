/*
 * Serializable access list pairing inherited and own grants, each defaulting to empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveAcl(
    val inherited: List<DriveInheritedGrant> = emptyList(),
    val own: List<DriveGrant> = emptyList(),
)
