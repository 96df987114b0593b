package im.data.network

import im.core.protocol.CallRtc
import im.core.protocol.ServerCall
import kotlinx.serialization.Serializable

/** Envelope for responses that carry a call row together with its RTC credentials. */
@Serializable
data class CallWithRtc(val call: ServerCall, val rtc: CallRtc)
