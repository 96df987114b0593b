/*
 * Serializable record that holds a from and to range of Long values for one cid.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SyncGap(
    val cid: Long,
    val from: Long,
    val to: Long
)
