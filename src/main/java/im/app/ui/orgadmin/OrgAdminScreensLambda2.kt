/*
 * Captures the five arguments of one Im.ChoiceRow call, so the call can be made later as a
 * composable with them passed through unchanged and in order.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.Composable

internal class OrgAdminScreensLambda2(
  private val text: String,
  private val checked: Boolean,
  private val enabled: Boolean,
  private val selected: Boolean,
  private val onClick: () -> Unit
) {
  @Composable
  operator fun invoke() {
    ChoiceRow(
        text,
        checked,
        enabled,
        selected,
        onClick,
    )
  }
}
