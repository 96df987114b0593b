/*
 * Passes the tapped link's URL to onLink; does nothing when tapped or url is null.
 */
package im.app.ui.chat

class TapLinkAction(
    val hit: MdLinkHit,
    val onLink: Function1<String, Unit>,
) : Function0<Unit> {
    override fun invoke() {
        hit.tapped?.url?.let(onLink)
    }
}
