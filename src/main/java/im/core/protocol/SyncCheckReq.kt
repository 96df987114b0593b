/*
 * Serializable request that carries a convVersion number together with a list of ConvSyncedSeq
 * entries.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SyncCheckReq(
    val convVersion: Long,
    val convs: List<ConvSyncedSeq>
)
