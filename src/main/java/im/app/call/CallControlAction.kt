/*
 * Turns a call-control click into one CallActions call chosen by classId: 0 and 1 accept, 2
 * camera, 3 switch to audio, anything else switch to video.
 */
package im.app.call

/** 通话控制按钮的点击回调，按 classId 分派到 CallActions。 */
class CallControlAction(
    private val actions: CallActions,
    private val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> actions.acceptAudio()
            1 -> actions.accept()
            2 -> actions.camera()
            3 -> actions.switchMedia(false)
            else -> actions.switchMedia(true)
        }
    }
}
