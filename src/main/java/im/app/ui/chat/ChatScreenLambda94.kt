@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Stores the arguments of one of three composables and calls that composable again when invoked
 * with a composer. Each public constructor fixes classId from its parameter order. Position 0 goes
 * to SelectAction, position 1 to TopBarButton and position 2 to ActionRow.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import im.app.ui.components.TopBarButton

/** 重组回调：按 classId 重新调用对应的可组合函数。 */
internal class ChatScreenLambda94 private constructor(
  private val classId: Int,
  private val `$label`: String,
  private val `$grantKinds`: Int,
  private val `$modifier`: Modifier,
  private val `$enabled`: Boolean,
  private val `$onClick`: () -> Unit,
  private val `$noLimitSystem`: Int,
) : (ComposerImpl, Int) -> Unit
{
  // changed is accepted but never stored; this overload sets classId 0, which calls SelectAction.
  constructor(
    label: String,
    grantKinds: Int,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    noLimitSystem: Int,
  ) : this(0, label, grantKinds, modifier, enabled, onClick, noLimitSystem)

  // This overload sets classId 2, which falls to the ActionRow branch.
  constructor(
    label: String,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    grantKinds: Int,
    noLimitSystem: Int,
  ) : this(2, label, grantKinds, modifier, enabled, onClick, noLimitSystem)

  // This overload differs only in putting enabled before modifier, and it sets classId 1, which
  // calls TopBarButton.
  constructor(
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    grantKinds: Int,
    noLimitSystem: Int,
  ) : this(1, label, grantKinds, modifier, enabled, onClick, noLimitSystem)

  // The incoming changed argument is ignored, and flags come only from stored values.
  override fun invoke(composer: ComposerImpl, changed: Int)
  {
    when (classId)
    {
      // SelectAction always gets updateChangedFlags(7), whatever grantKinds holds.
      0 -> (@androidx.compose.runtime.Composable { SelectAction(`$label`, `$grantKinds`, `$modifier`, `$enabled`, `$onClick`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(7))
      // grantKinds stands in as the flag source here; "or 1" sets its lowest bit before
      // updateChangedFlags.
      1 -> (@androidx.compose.runtime.Composable { TopBarButton(`$label`, `$enabled`, `$modifier`, `$onClick`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(`$grantKinds` or 1))
      else -> (@androidx.compose.runtime.Composable { ActionRow(`$label`, `$modifier`, `$enabled`, `$onClick`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(`$grantKinds` or 1))
    }
  }
}
