/*
 * Suspending helper that calls onClose once and returns; it never suspends itself.
 */
package im.app.ui.migrate

suspend fun notifyClose(onClose: () -> Unit) {
    onClose()
}
