/*
 * Small composables that render a managed list through ProfileFieldRows, plus a band title whose
 * text embeds the size of that list.
 */
package im.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import im.app.ui.meeting.BandTitle

@Composable
private fun ColumnScope.managedFieldSection(managed: List<Any>) {
    ProfileFieldRows(managed)
}

@Composable
private fun LazyItemScope.managedBandTitle(managed: List<Any>) {
    // The count comes from managed.size, so an empty list shows zero.
    BandTitle("申请入会（${managed.size}）")
}

@Composable
private fun ColumnScope.managedFieldSectionCopy(managed: List<Any>) {
    ProfileFieldRows(managed)
}
