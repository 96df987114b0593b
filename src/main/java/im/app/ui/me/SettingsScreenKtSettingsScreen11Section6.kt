package im.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jk.im.R
import im.app.ui.components.MenuRow

@Composable
fun SettingsSection6(ColumnScope: ColumnScope, openWeb: (String) -> Unit) {
    // openWeb receives a key, "agreement" or "privacy", not a URL, and the caller turns that key
    // into a page.
    MenuRow(R.drawable.ic_contract, "用户协议", null, true, false) { openWeb("agreement") }
    MenuRow(R.drawable.ic_privacy_tip, "隐私政策", null, false, false) { openWeb("privacy") }
}

@Composable
fun GroupTransferSection(ColumnScope: ColumnScope, onTransferOwner: () -> Unit) {
    MenuRow(null, "转让群主", null, false, false) { onTransferOwner() }
}
