/*
 * Runs action only when flag is false if classId is 0, and only when flag is true otherwise.
 */
package im.app.ui.assistant

class ConditionalCall(
    private val flag: Boolean,
    private val action: () -> Unit,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> if (!flag) { action() }
            else -> if (flag) { action() }
        }
    }
}
