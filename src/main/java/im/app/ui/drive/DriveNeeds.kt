/*
 * The sheet scroll of the drive's sheets, and the org member picker's finish, which the drive's and the web login's picker callbacks call:
 * answer the request with the selection (null when nothing was picked), drop any selection
 * waiting for confirmation and close the sheet.
 */
package im.app.ui.drive

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import im.app.ui.container.OrgMemberPickRequest
import im.core.presentation.OrgSelection

/** 结束成员选择：把选择交回请求方并关闭选择器。 */
@Suppress("UNCHECKED_CAST")
internal fun orgMemberPickerSheetFinish(
    request: OrgMemberPickRequest,
    dismiss: () -> Unit,
    resolving: MutableState<*>,
    selection: OrgSelection?,
) {
    request.result.complete(selection)
    (resolving as MutableState<Any?>).value = null
    dismiss()
}

/** A sheet's body that scrolls on its own once it is taller than the room the sheet leaves it. */
@Composable
internal fun ColumnScope.SheetScroll(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
}
