/*
 * The forward card: a title, the chosen destinations as chips with an optional row to pick them,
 * the text being sent, and a left (dismiss) and right (send) button. The consent prompts reuse it
 * as a plain two-button card with no chips and no destination row.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.app.ui.components.ASK_DIALOG_WIDTH
import im.app.ui.components.Divider
import im.app.ui.components.ImTag
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType

/**
 * Lays out a fixed-width card in two stacked parts, a padded content column and a two-button row
 * under a divider. With an empty chip list and showDestPicker false, only the title, body and
 * buttons remain, and onSelectDest is never attached to anything. Chips are shown in list order,
 * duplicates included.
 */
@Composable
fun ForwardCard(
    title: String,
    body: AnnotatedString,
    chips: List<String>,
    leftText: String,
    rightText: String,
    showDestPicker: Boolean,
    colors: ImColors,
    onSelectDest: () -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Clipping before the background makes the surface colour follow the rounded corners, and
    // ASK_DIALOG_WIDTH gives the card the same width as the ask dialog.
    Column(Modifier.width(ASK_DIALOG_WIDTH).clip(RoundedCornerShape(ImRadius.card)).background(colors.surface)) {
        Column(Modifier.fillMaxWidth().padding(start = 22.dp, top = 24.dp, end = 22.dp, bottom = 20.dp)) {
            Text(title, Modifier.fillMaxWidth(), color = colors.text, textAlign = TextAlign.Center, style = ImType.head)
            // The chip block and its 12.dp top gap appear only when at least one chip is given, so
            // an empty list leaves no blank space under the title.
            if (chips.isNotEmpty()) {
                FlowRow(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each string becomes one ImTag; FlowRow wraps them onto further lines with
                    // 6.dp between chips in both directions.
                    chips.forEach { ImTag(it) }
                }
            }
            // The destination row is only a clickable text; what choosing a destination means is
            // left to onSelectDest.
            if (showDestPicker) {
                Text(
                    "选择会话",
                    Modifier.padding(top = 8.dp).clickable(onClick = onSelectDest),
                    color = colors.accent,
                    style = ImType.caption,
                )
            }
            // The body is an AnnotatedString, so callers can style parts of it; the 22.sp line
            // height overrides the caption style's own.
            Text(
                body,
                Modifier.fillMaxWidth().padding(top = 8.dp),
                color = colors.text3,
                style = ImType.caption.copy(lineHeight = 22.sp),
            )
        }
        Divider()
        // heightIn keeps the row at least 48.dp tall, and IntrinsicSize.Min lets fillMaxHeight
        // stretch both halves and the divider to the tallest label, so each whole half stays
        // tappable.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).height(IntrinsicSize.Min)) {
            // Both halves use weight 1f, so they split the width left after the 1.dp divider
            // equally; labels are held to one line.
            Box(Modifier.weight(1f).fillMaxHeight().clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                Text(leftText, color = colors.text2, maxLines = 1, style = ImType.panel)
            }
            // The 1.dp vertical line between the halves, stretched to the row's height.
            Box(Modifier.width(1.dp).fillMaxHeight().background(colors.border))
            // The right half sends, marked by the accent colour against the left half's quieter
            // text colour.
            Box(Modifier.weight(1f).fillMaxHeight().clickable(onClick = onSend), contentAlignment = Alignment.Center) {
                Text(rightText, color = colors.accent, maxLines = 1, style = ImType.panel)
            }
        }
    }
}
