/*
 * On invoke, passes the captured id to the navigator's view handler; both classId values do the
 * same, and the result is Unit.
 */
package im.app.ui.me

import im.app.ui.components.AvatarNavigator

class MeDrawerSyntheticLambda20(
    @JvmField val navigator: AvatarNavigator,
    @JvmField val id: String?,
    @JvmField val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> navigator.view.invoke(id)
            else -> navigator.view.invoke(id)
        }
        return Unit
    }
}
