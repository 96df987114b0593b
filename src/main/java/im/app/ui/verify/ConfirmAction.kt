/*
 * Wraps a Confirm panel as a no-argument callback that posts Cancel for selector 0 and Ok for
 * every other selector, both keyed by the panel id.
 */
package im.app.ui.verify

import im.core.presentation.VerifyFlow
import im.core.presentation.VerifyPanel

internal class ConfirmAction(private val flow: VerifyFlow, private val confirm: VerifyPanel.Confirm, private val classId: Int) : () -> Unit {
    override fun invoke() = when (classId) {
    0 -> {
        flow.post(
    VerifyFlow.Event.Cancel(confirm.id),
    )
    }
    else -> {
        flow.post(
    VerifyFlow.Event.Ok(confirm.id),
    )
    }
} }
