/*
 * Clears alive[0] on disposal, so a join that finishes later skips opening the chat.
 */
package im.app.ui.group

import androidx.compose.runtime.DisposableEffectResult

class GroupJoinDisposable(private val alive: BooleanArray) : DisposableEffectResult { override fun dispose() { alive[0] = false } }
