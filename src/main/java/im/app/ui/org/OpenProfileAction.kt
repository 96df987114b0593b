/*
 * Wraps openProfile and a user as a no-argument action, and classId picks whether the callback
 * receives the whole user or only userId.
 */
package im.app.ui.org

import im.core.model.User

class OpenProfileAction(
    private val openProfile: (Any?) -> Unit,
    private val user: User,
    private val classId: Int,
) : () -> Unit {

    public override fun invoke(): Unit {
        when (classId) {
            // This variant hands over the whole user instead of its id
            1 -> openProfile(user)
            else -> openProfile(user.userId)
        }
    }

}
