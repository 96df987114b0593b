/*
 * Renders a role-picking panel inside a bottom sheet column: a centred title, one tappable row per
 * role in DriveUi.ROLES, an optional notify switch, any extra actions and a confirm button. The
 * chosen role and the notify flag live in MutableState objects owned by the caller. Tapping a row
 * or the switch only writes to those states. The confirm button reads both and passes them to
 * onPick. Because invoke reads the states during composition, changing them redraws the check mark
 * and the switch.
 */
package im.app.ui.drive

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SheetAction
import im.app.ui.components.SheetScope
import im.app.ui.components.SwitchRow
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.DriveUi

/** 底部 Sheet 的角色选择面板：标题 + 角色列表 + 可选的通知开关 + 额外操作 + 确定。 */
class RolePickSheetContent(
    val colors: ImColors,
    val title: String,
    val withNotify: Boolean,
    val extra: List<SheetAction>,
    val roleState: MutableState<Int>,
    val notifyState: MutableState<Boolean>,
    val onPick: (Int, Boolean) -> Unit,
) {
    /**
     * The scope argument is not used here; sheet is only forwarded to the extra actions.
     */
    @Composable
    operator fun invoke(scope: ColumnScope, sheet: SheetScope) {
          Text(
            title,
              modifier = Modifier
                  .fillMaxWidth()
                  .padding(vertical = 14.dp),
              color = colors.text,
              style = ImType.head,
          textAlign = TextAlign.Center,
          )
          // Roles are Ints; tapping a row only stores the role in roleState and neither calls
          // onPick nor closes the sheet.
          DriveUi.ROLES.forEach { role ->
              Row(
                  modifier = Modifier
                      .fillMaxWidth()
                      .heightIn(min = 56.dp)
                      .combinedClickableCompat(onClick = { roleState.value = role })
                      .padding(horizontal = PAGE_GUTTER),
                  verticalAlignment = Alignment.CenterVertically,
              ) {
                  Text(
                      DriveUi.roleName(role),
                      color = colors.text,
                      style = ImType.panel,
                      modifier = Modifier.weight(1f),
                  )
                  // Only the row equal to roleState shows the check, so a stored value outside
                  // ROLES leaves every row unchecked.
                  if (roleState.value == role) ImIcon(R.drawable.ic_check, tint = colors.accent, size = 20.dp)
              }
          }
          // Without the switch, notifyState keeps whatever the caller set, and that value still
          // reaches onPick.
          if (withNotify) {
              SwitchRow(
                  "同时发到聊天",
                  checked = notifyState.value,
                  false,
                  onCheckedChange = { notifyState.value = it },
              )
          }
          // Each action runs its own handler with the sheet still open; danger actions are tinted
          // with the danger colour.
          extra.forEach { action ->
              Box(
                  modifier = Modifier
                      .fillMaxWidth()
                      .heightIn(min = 52.dp)
                      .combinedClickableCompat(onClick = { action.onClick() }),
                  contentAlignment = Alignment.Center,
              ) {
                Text(
                    action.label,
                    color = if (action.danger) colors.danger else colors.text,
                    style = ImType.panel,
                )
            }
          }
          Box(modifier = Modifier
              .fillMaxWidth()
              .padding(PAGE_GUTTER)) {
            // Values are read at tap time: if role 2 was tapped last and the switch is off, onPick
            // gets (2, false).
            PrimaryButton("确定", onClick = { onPick(roleState.value, notifyState.value) }, modifier = Modifier.fillMaxWidth())
          }
    }
}
