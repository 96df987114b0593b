/*
 * Pieces of the assistant chat that the call hub (im.app.call.ComposableWrapper) restarts on their
 * own: the step lines of a turn and the list of suggested questions.
 */
package im.app.ui.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImIcon
import im.app.ui.components.Spinner
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.protocol.AssistantTurn

/** 一轮的步骤：进行中转圈，完成打勾；写了记忆的步骤可点「查看」打开那条记忆。 */
@Composable
fun Steps(t: AssistantTurn, openMemory: (Long) -> Unit) {
    val c = LocalImColors.current
    // Each step in t.steps gets one row, in list order; a turn with no steps draws nothing.
    for (s in t.steps) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the exact state "running" shows the spinner. Any other value, including an
            // unknown one, shows the check icon.
            if (s.state == "running") Spinner(14.dp) else ImIcon(R.drawable.ic_check, c.text3, 14.dp)
            Text(s.title, Modifier.padding(start = 6.dp), color = c.text3, style = ImType.caption)
            // The 查看 link shows only for a positive memoryId, so zero or a negative id gets no
            // link. A click passes that same id to openMemory.
            if (s.memoryId > 0L) Text("查看", Modifier.padding(start = 6.dp).clickable { openMemory(s.memoryId) }, color = c.link, style = ImType.caption)
        }
    }
}

/** 建议的问题，一条一张卡，点一条交给 [onAsk] 发出。 */
@Composable
fun AskList(items: List<String>, onAsk: (Any?) -> Unit) {
    val c = LocalImColors.current
    // Each suggestion becomes its own card, so a duplicated string shows up twice.
    for (text in items) {
        // The first lambda given to AssistantCard sends this card's own text to onAsk. The second
        // lambda is left empty.
        AssistantCard({ onAsk(text) }, {}, PaddingValues(horizontal = 14.dp, vertical = 10.dp), 0.dp) {
            Text(text, color = c.text, style = ImType.body)
        }
    }
}
