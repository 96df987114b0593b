/*
 * Turns one action into a single-argument function whose behaviour depends on classId. With 0, a
 * Long id is passed to action and the result is returned as text; any other value handles a card
 * button tap.
 */
package im.core.presentation

class ReactionTextsLambda(
    private val action: (Any) -> Any,
    private val classId: Int
) : Function1<Any?, Any> {
    override fun invoke(it: Any?): Any {
        when (classId) {
            0 -> {
                val uid = (it as Long)
                return action(uid) as CharSequence
            }
            else -> {
                val button = (it as CardButton)
                // Each known tap kind becomes one PageAction given to action. Other kinds do
                // nothing, and the action's result is dropped.
                when (button.tap) {
                    CardTap.URL -> action(PageAction.OpenUrl(button.url))
                    CardTap.APP -> action(PageAction.OpenApp(button.appId, button.path))
                    CardTap.NATIVE -> action(PageAction.Native(button.nativePage))
                    else -> Unit
                }
                return Unit
            }
        }
    }
}
