/*
 * Calls AppProcess.StatusBarColor_ek8zF_U with the captured Long, the composer from p1 and
 * updateChangedFlags(1), ignoring p2 and the changed argument.
 */
package im.app

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class `MainActivityKt$$ExternalSyntheticLambda41`(@JvmField val `f$0`: Long, changed: Int) : Function2<Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer: ComposerImpl = p1 as ComposerImpl
    val invocations: Int = AnchoredGroupPath.updateChangedFlags(1)
    AppProcess.StatusBarColor_ek8zF_U(`f$0`, composer, invocations)
    return Unit
  }
}
