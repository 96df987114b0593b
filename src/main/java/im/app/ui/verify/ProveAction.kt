/*
 * Turns a Prove panel plus a selector into a no-argument callback: 0 posts Cancel, 1 Send, 2
 * Toggle, each with the panel id.
 */
package im.app.ui.verify

import im.core.presentation.VerifyFlow
import im.core.presentation.VerifyPanel

internal class ProveAction(private val flow: VerifyFlow, private val prove: VerifyPanel.Prove, private val classId: Int) : () -> Unit {
    override fun invoke() { when (classId) {
    0 -> {
        flow.post(
    VerifyFlow.Event.Cancel(prove.id),
    )
    }
    1 -> {
        flow.post(
    VerifyFlow.Event.Send(prove.id),
    )
    }
    2 -> {
        flow.post(
    VerifyFlow.Event.Toggle(prove.id),
    )
    }
    else -> {
        val p = flow._panel.value
    // Any other selector clears the panel, but only while this panel is still shown.
    if ((p?.id == prove.id)) {
        flow._panel.value = null
    }
    }
} } }
