/*
 * Turns a (Long?) -> Unit callback into a no-argument one by binding the value at construction;
 * every classId makes the same call.
 */
package im.app.meeting

class LongCallbackLambda(
    private val callback: (Long?) -> Unit,
    private val value: Long?,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> callback(value)
            else -> callback(value)
        }
    }
}
