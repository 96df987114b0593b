/*
 * Runs after a sheet has closed: kind 1 runs the confirm handler, any other kind the cancel handler.
 */
package im.app.ui.container

class WebFeatureCallback(private val onConfirm: () -> Unit, private val onCancel: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() { if (kind == 1) onConfirm() else onCancel() }
}
