/*
 * Clears alive[index] (alive[0] unless told) on disposal, so a join that finishes later skips opening the chat.
 */
package im.app.ui.group

import androidx.compose.runtime.DisposableEffectResult

class GroupJoinDisposable(private val alive: BooleanArray, private val index: Int = 0) : DisposableEffectResult { override fun dispose() { alive[index] = false } }
