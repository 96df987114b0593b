/*
 * Forwards every cohost invite in each emitted meeting state to user notifications; run suspends
 * while collecting.
 */
package im.app

internal class MeetingsStateCollector(
    private val session: AccountSession,
) {
    suspend fun run() {
        session.meetings.state.collect { state ->
            state.cohostInvites.forEach { session.userNotifications.onCohostInvite(it) }
        }
    }
}
