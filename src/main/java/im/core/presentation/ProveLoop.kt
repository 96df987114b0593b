/*
 * Consumes VerifyFlow events for one prove panel until an Ok makes it return or a Cancel, a Failed
 * event or a panel change makes it throw. Toggle switches between password and SMS input. Send and
 * Submit each launch at most one job at a time in the given scope through flow.work, and both pass
 * fatal along. Send is gated by a resend cooldown and Submit by input checks. A successful
 * ProveStep posts the Ok that ends the loop.
 */
package im.core.presentation

import im.core.model.VerifyProof
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ProveLoop(
    private val flow: VerifyFlow,
    private val id: Int,
    private val fatal: (Exception) -> Boolean,
    private val send: suspend () -> Unit,
    private val submit: suspend (VerifyProof) -> Unit,
) {
    suspend fun run(scope: CoroutineScope) {
        var active: Job? = null
        for (e in flow.events) {
            // An Ok carrying a password or code is the prove sheet's submit.
            val event = if (e is VerifyFlow.Event.Ok && (e.password ?: e.code) != null) {
                VerifyFlow.Event.Submit(e.panelId, (e.password ?: e.code)!!)
            } else e
            // Events addressed to other panels are skipped.
            if (event.panelId != id) {
                continue
            }
            // If the panel is no longer a Prove when any matching event arrives, the loop aborts.
            val state = flow._panel.value as? VerifyPanel.Prove ?: throw VerifyAborted()
            when (event) {
                is VerifyFlow.Event.Cancel -> throw VerifyAborted()
                is VerifyFlow.Event.Failed -> throw event.error
                is VerifyFlow.Event.Ok -> return
                is VerifyFlow.Event.Toggle -> {
                    // Toggle is ignored while busy or when switching is not allowed. The panel is
                    // read again before the copy, so the latest value is the one flipped.
                    if (state.canToggle && !state.busy) {
                        val item = flow._panel.value as? VerifyPanel.Prove
                        if (item != null) {
                            flow._panel.value = item.copy(
                                usePassword = !item.usePassword,
                            )
                        }
                    }
                }
                is VerifyFlow.Event.Send -> {
                    // A Send or Submit that arrives while the previous job is still running is
                    // ignored.
                    if (active?.isActive != true) {
                        // Example: retryAfter 60, sentAt 10_000 and now 40_500 give waitMs 29_500.
                        // Rounding up gives 30 seconds, so no send starts.
                        val waitMs = state.retryAfter * 1_000L + state.sentAt - flow.now()
                        // Seconds left before a new code may be requested, capped at retryAfter.
                        val remaining = if (waitMs <= 0L) {
                            0
                        } else {
                            minOf(((waitMs + 999L) / 1_000L).toInt(), state.retryAfter)
                        }
                        // While any cooldown remains, the Send event is dropped without a message.
                        if (remaining == 0) {
                            active = scope.launch { flow.work(send::invoke, id, fatal) }
                        }
                    }
                }
                is VerifyFlow.Event.Submit -> {
                    if (active?.isActive != true) {
                        // Password mode needs a non-empty value. SMS mode needs a code already
                        // sent and exactly six characters. A failed check shows a toast and does
                        // not submit.
                        val msg = when {
                            state.usePassword && event.value.isEmpty() -> "请输入登录密码"
                            state.usePassword -> null
                            !state.sent -> "请先获取验证码"
                            event.value.length != 6 -> "请输入验证码"
                            else -> null
                        }
                        if (msg != null) {
                            flow.toast(msg)
                        } else {
                            val step = ProveStep(submit, state, event, flow, id)
                            active = scope.launch { flow.work(step::run, id, fatal) }
                        }
                    }
                }
            }
        }
    }
}
