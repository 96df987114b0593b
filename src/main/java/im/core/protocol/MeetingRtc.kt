/*
 * Serializable RTC room credentials for a meeting; every field has a default, so absent keys still
 * decode.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingRtc(
    val provider: String = "trtc",
    val sdkAppId: Long = 0,
    val roomId: String = "",
    val userId: String = "",
    val userSig: String = "",
    val privateMapKey: String = "",
    val expireAt: Long = 0,
)
