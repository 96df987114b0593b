/*
 * Calls AppProcess.AccountNav when `$r8$classId` is 0 and AppProcess.AccountNavContent for any
 * other value. Both get the captured application and session, the composer from p1 and
 * updateChangedFlags(1), while p2 and changed go unused.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

class `MainActivityKt$$ExternalSyntheticLambda7`(
  @JvmField val `f$0`: ImApplication,
  @JvmField val `f$1`: AccountSession,
  changed: Int,
  @JvmField val `$r8$classId`: Int,
) : Function2<Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?): Any? = when (`$r8$classId`) {
    0 -> {
    val composer: ComposerImpl = p1 as ComposerImpl
    val invocations: Int = updateChangedFlags(1)
    (::AccountNav as (ImApplication, AccountSession, Composer, Int) -> Unit)(`f$0`, `f$1`, composer, invocations)
    Unit
  }
  else -> {
    val composer: ComposerImpl = p1 as ComposerImpl
    val invocations: Int = updateChangedFlags(1)
    (::AccountNavContent as (ImApplication, AccountSession, Composer, Int) -> Unit)(`f$0`, `f$1`, composer, invocations)
    Unit
  }
  }
}
