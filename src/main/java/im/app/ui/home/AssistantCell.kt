/*
 * The assistant's entry on the home page: a cell with the assistant mark and name that opens the
 * assistant chat.
 */
package im.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

/** 首页的助手入口：点开助手对话。 */
class AssistantButton(val onClick: () -> Unit)

/**
 * Draws a full-width row at least 64dp high that runs button.onClick on a tap anywhere in it, the
 * gutter included, because clickable is applied before the horizontal padding.
 */
@Composable
fun AssistantCell(button: AssistantButton) {
    /**
     * The theme colours are read once and shared by the circle, the icon and the label.
     */
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = button.onClick).padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle is clipped before its background is drawn, so the accent fill is round and
        // not a square; the chat icon sits centred on it in the on-accent colour.
        Box(Modifier.size(44.dp).clip(CircleShape).background(c.accent), contentAlignment = Alignment.Center) {
            ImIcon(R.drawable.ic_chat, c.onAccent, 24.dp)
        }
        Spacer(Modifier.width(12.dp))
        // The label is a fixed string, not a string resource, and it has no line limit.
        Text("助手", color = c.text, style = ImType.rowTitle)
    }
}
