/*
 * Serializable record pairing cid with syncedSeq; decoding fails if either field is missing.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class ConvSyncedSeq(val cid: Long, val syncedSeq: Long)
