/*
 * Two small composables the recovered hub bodies of this package call and no part declares: the
 * label/value row of a detail page (KeyValue, used for the meeting details) and the PC login
 * polling effect (PcLoginPolling), which runs the pclogin refresh loop while the screen is started.
 */
package im.app.call

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import im.app.AccountSession
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.pclogin.pcLoginPolling
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

/** A label with its value at the row's end, an optional [trailing] action after it, and a divider below when [divider]. */
@Composable
fun KeyValue(label: String, value: String, divider: Boolean = true, trailing: (@Composable () -> Unit)? = null) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = c.text3, style = ImType.panel)
            Spacer(Modifier.width(16.dp))
            Text(value, Modifier.weight(1f), color = c.text, style = ImType.panel, textAlign = TextAlign.End)
            if (trailing != null) {
                Spacer(Modifier.width(12.dp))
                trailing()
            }
        }
        if (divider) RowDivider()
    }
}

/** Refreshes the PC login state while the hosting screen is at least started. */
@Composable
fun PcLoginPolling(account: AccountSession) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) { pcLoginPolling(lifecycle, account) }
}
