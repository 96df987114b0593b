/*
 * Serializable meeting options; by default joiners stay unmuted, may unmute themselves, and the
 * meeting is unlocked.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingSettings(
    val muteOnJoin: Boolean = false,
    val allowUnmuteSelf: Boolean = true,
    val locked: Boolean = false
)
