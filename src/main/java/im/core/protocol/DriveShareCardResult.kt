/*
 * Serializable result keyed by cid; absent fields decode as ok false, code 0 and msgSeq 0.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveShareCardResult(
    val cid: Long,
    val ok: Boolean = false,
    val code: Int = 0,
    val msgSeq: Long = 0,
)
