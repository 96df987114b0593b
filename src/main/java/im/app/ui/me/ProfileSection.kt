/*
 * Lays out the top of the profile page. It has an avatar row that opens the avatar sheet, name and
 * gender rows whose values pass through shown with a key and the saving set, and rows that pass
 * navigation to callbacks. Editing is requested only by writing state: editing receives the NAME
 * key, and genderSheet and avatarSheet receive true.
 */
package im.app.ui.me

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.ImIcon
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.User

@Composable
internal fun ColumnScope.ProfileSection(
    me: User?,
    openImId: () -> Unit,
    openPhone: () -> Unit,
    openPassword: () -> Unit,
    openMyQr: () -> Unit,
    avatarSheet: MutableState<Boolean>,
    c: ImColors,
    account: AccountSession,
    saving: MutableState<Set<String>>,
    editing: MutableState<Set<String>>,
    genderSheet: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp)
            .clickable { avatarSheet.value = true }
            .padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("头像", Modifier.weight(1f), color = c.text, style = ImType.panel)
        // Falls back to a placeholder name while me is null; account.userId is passed along with
        // the name.
        Avatar(me?.name ?: "我", account.userId, 52.dp, modifier = Modifier.padding(end = 4.dp))
        ImIcon(
            R.drawable.ic_chevron_right,
            tint = c.text5,
            size = 18.dp,
        )
    }
    RowDivider()
    val nameValue = shown(saving, "NAME", me?.name ?: "")
    MenuRow(title = "名字", value = nameValue, icon = null) {
        // Replaces the editing set with just NAME rather than adding to it.
        editing.value = setOf("NAME")
    }
    // Codes 1 and 2 map to labels. A null user, 0 or any other value gives an empty string, which
    // ifEmpty below turns into the unset text.
    val gender = when (me?.gender ?: 0) {
        1 -> "男"
        2 -> "女"
        else -> ""
    }
    val genderValue = shown(
        saving,
        "gender",
        gender.ifEmpty { "未设置" },
    )
    MenuRow(title = "性别", value = genderValue, icon = null) {
        genderSheet.value = true
    }
    // These rows show the raw values with an empty fallback and no shown lookup.
    MenuRow(title = "极客号", value = me?.imId.orEmpty(), icon = null, onClick = openImId)
    MenuRow(title = "手机号", value = me?.phone.orEmpty(), icon = null, onClick = openPhone)
    MenuRow(title = "密码", value = "修改", icon = null, onClick = openPassword)
    // The QR row has neither a value nor an arrow.
    MenuRow(title = "我的二维码", icon = null, onClick = openMyQr)
}
