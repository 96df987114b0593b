/*
 * The meeting's floating card, the meeting counterpart of CallFloatCard: the speaking member's
 * tile (or the own one) in a small portrait box, as the in-app meeting float draws it.
 */
package im.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.meeting.MeetingEngine
import im.app.meeting.MeetingManager
import im.app.meeting.Tile

@Composable
fun MeetingFloatCard(m: MeetingManager, u: MeetingManager.Ui) {
    val names = u.meeting.members.associate { it.userId to it.name }
    val tenant = u.speaking.firstOrNull() ?: u.selfId
    Box(Modifier.size(96.dp, 128.dp)) {
        Tile(m, u, tenant, names, u.selfId, MeetingEngine.Stream.SMALL, false, false, null)
    }
}
