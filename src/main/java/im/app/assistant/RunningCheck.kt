/*
 * Returns true when isRunning is set or ageMs exceeds zero.
 */
package im.app.assistant

class RunningCheck {
    suspend operator fun invoke(isRunning: Boolean, ageMs: Long): Boolean =
        isRunning || ageMs > 0L

}
