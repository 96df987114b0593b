/*
 * Click callback for a participant's share: classId 0 stops that user's screen share, and any
 * other value pins the user and switches to speaker view.
 */
package im.app.meeting

class PinOrStopShareLambda(
    private val manager: MeetingManager,
    private val userId: Long,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> manager.stopOthersShare(userId)
            else -> {
                manager.pin(userId)
                manager.setSpeakerView(true)
            }
        }
    }
}
