/*
 * Serializable call media settings; every field has a default, so absent keys still decode.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CallRtc(
    val provider: String = "trtc",
    val sdkAppId: Long = 0,
    val roomId: String = "",
    val userId: String = "",
    val userSig: String = "",
    val expireAt: Long = 0,
)
