/*
 * The assistant's "open memory" callback: opens the memory page focused on the given memory id.
 */
package im.app

class MainActivityLambda12(
    private val nav: TapNav,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        nav.open("assistant/memory?focus=$p1")
    }
}
