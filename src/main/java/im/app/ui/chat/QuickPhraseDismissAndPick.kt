/*
 * Calls onDismiss and then onPick with the stored phrase; every kind value takes this order.
 */
package im.app.ui.chat

class QuickPhraseDismissAndPick(private val onDismiss: () -> Unit, private val onPick: (String) -> Unit, private val value: String, private val kind: Int) : Function0<Unit> {
    override fun invoke() { when (kind) { 0 -> { onDismiss(); onPick(value) }; else -> { onDismiss(); onPick(value) } } }
}
