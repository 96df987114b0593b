/*
 * One full-width action line: its label centred, greyed and untappable while not enabled.
 */
package im.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

@Composable
fun ActionRow(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = LocalImColors.current
    // A disabled row keeps its 56dp minimum height and its layout but ignores taps, because
    // clickable is switched off rather than removed.
    Box(
        modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled label uses text5, so it reads as greyed.
        Text(label, color = if (enabled) colors.text else colors.text5, style = ImType.panel)
    }
}
