/*
 * Wraps an action so it runs only when both flags are false.
 */
package im.app.ui.assistant

class GuardedAction(private val flagA: Boolean, private val flagB: Boolean, private val action: () -> Unit) : () -> Unit {
    override fun invoke() { if (!flagA && !flagB) action() }
}
