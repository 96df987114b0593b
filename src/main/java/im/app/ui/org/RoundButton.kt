/*
 * The round button OrgTreeScreenLambda1 replays: [content] drawn on a round tile with [text]
 * under it.
 */
package im.app.ui.org

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

/** 圆形按钮：[selected] 时用强调色，[enabled] 为 false 时不可点。 */
@Composable
fun RoundButton(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val c = LocalImColors.current
    // The whole column, tile and label together, is one click target. With enabled false it cannot
    // be clicked but is still drawn, with the label dimmed to text5.
    Column(
        Modifier.clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Clipping comes before background, so the fill is a 48dp circle. selected chooses the
        // accent fill whether or not the button is enabled, and content is centred in the circle.
        Box(Modifier.size(48.dp).clip(CircleShape).background(if (selected) c.accent else c.fillQuiet), contentAlignment = Alignment.Center) {
            content()
        }
        Text(text, color = if (enabled) c.text2 else c.text5, style = ImType.caption)
    }
}
