/*
 * Calls AppProcess.StatusBarColor_ek8zF_U with the captured Long, the composer from p1 and
 * updateChangedFlags(1), ignoring p2 and the changed argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.updateChangedFlags

class `MainActivityKt$$ExternalSyntheticLambda41`(@JvmField val `f$0`: Long, changed: Int) : Function2<Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer: ComposerImpl = p1 as ComposerImpl
    val invocations: Int = updateChangedFlags(1)
    (::StatusBarColor as (Color, Composer, Int) -> Unit)(Color(`f$0`.toULong()), composer, invocations)
    return Unit
  }
}
