/*
 * Draws two menu rows whose icons and labels depend on isPhone, while their click targets stay the
 * same.
 */
package im.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jk.im.R
import im.app.ui.components.MenuRow

@Composable
fun SettingsSection2(ColumnScope: ColumnScope, openPrivacy: () -> Unit, openAccountTags: () -> Unit, isPhone: Boolean) {
    // Both branches send the first row to openPrivacy and the second to openAccountTags, so
    // isPhone changes only what is shown.
    if (isPhone) {
        MenuRow(R.drawable.ic_smartphone, "从另一台手机迁到这里", null, true, false) { openPrivacy() }
        MenuRow(R.drawable.ic_qr_code_scanner, "扫码迁移", null, false, false) { openAccountTags() }
    } else {
        MenuRow(R.drawable.ic_visibility_off, "隐私", null, true, false) { openPrivacy() }
        MenuRow(R.drawable.ic_person, "关于我的标签", null, false, false) { openAccountTags() }
    }
}
