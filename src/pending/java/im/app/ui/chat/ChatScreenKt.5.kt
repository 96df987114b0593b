/*
 * Composable pieces and helpers for chat timeline rows. A row can be wrapped so that, in selection
 * mode, every tap toggles its check mark instead of reaching the content. A transcript bubble
 * keeps its own local state for press highlighting and for an open message menu, and reports
 * chosen menu actions to its caller through a callback. Smaller helpers place a sending spinner,
 * put text on the system clipboard and read a timeline item's message sequence number.
 */
package im.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.app.ui.components.CheckCircle
import im.app.ui.components.Spinner
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.TimelineItem
import im.core.presentation.TimelineItem.Bubble
import im.core.presentation.TimelineItem.Notice

// In selection mode, shows a check mark beside the content and turns taps on the content into toggles.
@Composable
fun SelectableRow(
    enabled: Boolean,
    checked: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    // When selection is off, the content is drawn bare, with no check mark and no tap overlay, so
    // its own click handling stays active.
    if (!enabled) {
        content()
        return
    }
    Row(
        verticalAlignment = Alignment.Top,
    ) {
        // The 20dp top padding pushes the check mark down beside the content's first line. The
        // check mark toggles on its own, independent of the overlay.
        Box(
            modifier = Modifier
                .padding(start = 0.dp, top = 20.dp, end = 10.dp, bottom = 0.dp)
                .clickable(onClick = onToggle),
            contentAlignment = Alignment.TopStart,
        ) {
            CheckCircle(checked)
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            content()
            // This box is declared after the content, so it sits on top and gets taps first.
            // Because matchParentSize makes it exactly cover the content, any tap on the content
            // toggles selection. With indication set to null, no ripple is drawn.
            Box(modifier = Modifier
                .matchParentSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onToggle,
                ))
        }
    }
}

@Composable
fun SendingStatus(height: Dp) {
    // The spinner's top sits 7dp above the given height, so a height of 20dp gives 13dp of
    // padding. A height under 7dp is clamped to 0dp rather than going negative.
    val topPadding = (height - 7.dp).coerceAtLeast(0.dp)
    Box(
        modifier = Modifier.padding(top = topPadding, end = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Spinner()
    }
}

// Transcript bubble: a spinner while the text is pending, then the text; a long press opens the message menu.
@Composable
fun TranscriptBox(text: String?, isMine: Boolean, onShowTooltip: (String) -> Unit) {
    val colors = LocalImColors.current
    // A null value means the menu is closed. Otherwise it holds the list of texts handed to
    // MessageMenuPopup.
    var menuState by remember { mutableStateOf<List<String>?>(null) }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The bubble is highlighted while it is pressed or its menu is open, but only once text
    // exists. The pending spinner state never highlights.
    val highlighted = text != null && (menuState != null || pressed)
    Box(
        modifier = Modifier
            .padding(start = if (isMine) 0.dp else BUBBLE_TAIL_WIDTH, top = 4.dp, end = if (isMine) BUBBLE_TAIL_WIDTH else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = bubbleWidth(BUBBLE_TEXT_MAX_WIDTH))
                .clip(RoundedCornerShape(BUBBLE_RADIUS))
                .background(if (highlighted) colors.fillMute else colors.surface)
                .border(1.dp, if (highlighted) colors.borderStrong else colors.border, RoundedCornerShape(BUBBLE_RADIUS))
                .then(
                    if (text != null) Modifier.combinedClickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onLongClick = { menuState = listOf(text) },
                        onClick = {},
                    )
                    else Modifier
                )
                .padding(horizontal = 12.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (text == null) {
                Spinner(16.dp)
            } else {
                // An empty transcript shows a fixed placeholder in the muted text3 color instead
                // of a blank bubble.
                val displayText = text.ifEmpty { "未识别到文字" }
                Text(
                    text = displayText,
                    color = if (text.isEmpty()) colors.text3 else colors.textBody,
                    style = ImType.body,
                )
            }
        }
        // Dismissing the popup and choosing an action both clear menuState first, which closes the
        // menu. A chosen action string is then passed to onShowTooltip.
        menuState?.let {
            MessageMenuPopup(
                it,
                isMine,
                { menuState = null },
                onAction = { action ->
                    menuState = null
                    onShowTooltip(action)
                },
            )
        }
    }
}

private fun copy(context: Context, text: String) {
    // The text is stored as a plain-text clip labelled "message".
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("message", text))
}

/**
 * Bubbles and notices return their message's msgSeq. Any other item type returns 0.
 */
private fun seqOfItem(item: TimelineItem): Long = when (item) {
    is Bubble -> item.message.msgSeq
    is Notice -> item.message.msgSeq
    else -> 0L
}
