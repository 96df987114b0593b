/*
 * Holds one meeting join request with its timestamps, identifiers and outcome.
 */
package im.app.meeting

import im.core.presentation.MeetingRequestOutcome

data class JoinRequest(val meetingId: Long, val requestedAt: Long, val title: String, val meetingNo: String, val outcome: MeetingRequestOutcome, val by: Long)
