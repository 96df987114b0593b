/*
 * Holds one member uid and passes it to onPin each time it is invoked.
 */
package im.app.meeting

/**
 * 成员条上的点击动作：把对应成员 [uid] 交给 [onPin]。
 */
internal class StripPinAction(
    private val uid: Long,
    private val onPin: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPin(uid)
    }
}
