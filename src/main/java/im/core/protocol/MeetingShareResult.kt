/*
 * Serializable result for one cid; code and msgSeq default to zero when omitted.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingShareResult(
    val cid: Long,
    val code: Int = 0,
    val msgSeq: Long = 0L
)
