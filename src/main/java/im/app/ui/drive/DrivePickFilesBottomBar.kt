/*
 * Draws the drive file picker's bottom bar, with a summary of the selection and a send button.
 * Pressing send sets the shared sending flag and launches drivePickFilesSend in this composition's
 * coroutine scope. That function clears the flag when it finishes, so the button stays disabled
 * while a send is in flight.
 */
package im.app.ui.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardUi
import im.core.protocol.DriveNode
import kotlinx.coroutines.launch

@Composable
internal fun DrivePickFilesBottomBar(
    picked: SnapshotStateList<DriveNode>,
    session: AccountSession,
    cid: Long,
    sending: MutableState<Boolean>,
    level: Level?,
    reload: () -> Unit,
    done: () -> Unit,
) {
    val c = LocalImColors.current
    val scope = rememberCoroutineScope()
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = PAGE_GUTTER),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because picked is a snapshot list, this text recomposes as nodes are added or removed.
        // Sizes are summed before formatting: two nodes of 1000 and 2000 bytes show the formatted
        // 3000.
        Text(
            "已选 ${picked.size} 个（${CardUi.format(picked.sumOf { it.size })}）",
            Modifier.weight(1f), color = c.text2, style = ImType.meta,
        )
        // The lambda is rebuilt only when session, cid or done change. picked and sending are
        // captured from the composition that built it, so callers must keep passing the same list
        // and state objects.
        val onSend: () -> Unit = remember(session, cid, done) {
            {
                // The flag is set synchronously, before the coroutine starts, so the next
                // recomposition already shows the button disabled.
                sending.value = true
                scope.launch {
                    drivePickFilesSend(
                        session = session,
                        picked = picked,
                        done = done,
                        cid = cid,
                        sending = sending,
                    )
                }
            }
        }
        TopBarButton("发送（${picked.size}）", enabled = picked.isNotEmpty() && !sending.value, onClick = onSend)
    }
}
