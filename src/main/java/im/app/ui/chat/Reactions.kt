/*
 * Emoji reactions of a message: the chips under a bubble, the quick-reaction row of the message
 * menu and the sheet listing who reacted with what.
 */
package im.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ReactionCount
import im.core.model.Reactions
import im.core.presentation.OrgTree

/**
 * The reactions of one message as chips aligned with its bubble. A tap toggles the user's own
 * reaction when [onPicked] is given; a long press shows who reacted.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun ReactionChips(reactions: List<ReactionCount>, align: FooterAlign, onPicked: ((String) -> Unit)?, onWho: () -> Unit) {
    // Reactions.ordered sets the chip order. When it yields nothing, the function returns before
    // the FlowRow, so a message without reactions takes no extra space.
    val shown = Reactions.ordered(reactions)
    if (shown.isEmpty()) return
    val colors = LocalImColors.current
    // END packs the chips against the right edge; any other alignment starts them at the left.
    // Chips wrap onto new lines with 4dp between lines.
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 4.dp, start = 44.dp, end = 8.dp),
        horizontalArrangement = if (align == FooterAlign.END) Arrangement.spacedBy(6.dp, Alignment.End) else Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        shown.forEach { reaction ->
            val shape = RoundedCornerShape(12.dp)
            // The user's own reaction gets surfaceSoft and an accent border. A tap calls onPicked
            // when it is given, and only when onPicked is null does it fall through to onWho. A
            // blank label becomes null, so the chip gets no empty click label.
            Row(
                Modifier
                    .clip(shape)
                    .background(if (reaction.mine) colors.surfaceSoft else colors.surface)
                    .border(1.dp, if (reaction.mine) colors.accent else colors.border, shape)
                    .combinedClickable(
                        onClickLabel = OrgTree.label(reaction.emoji).ifEmpty { null },
                        onClick = { onPicked?.invoke(reaction.emoji) ?: onWho() },
                        onLongClick = onWho,
                    )
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The glyph comes first, then the count after a space in the secondary color, so 3
                // reactions show as " 3".
                Text(OrgTree.glyph(reaction.emoji), style = ImType.chip)
                Text(" ${reaction.count}", color = colors.text2, style = ImType.chip)
            }
        }
    }
}

/** The quick reactions at the top of the message menu; those in [mine] are marked. */
@Composable
fun ReactionPickRow(mine: Set<String>, onPick: (String) -> Unit) {
    val colors = LocalImColors.current
    // Buttons follow the order of Reactions.EMOJIS. A tap always calls onPick with the emoji,
    // whether it is in mine or not, so the row itself does not tell adding apart from removing.
    Row(Modifier.padding(horizontal = 6.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Reactions.EMOJIS.forEach { emoji ->
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (emoji in mine) colors.onInk.copy(alpha = 0.2f) else colors.ink)
                    .clickable(onClickLabel = OrgTree.label(emoji).ifEmpty { null }) { onPick(emoji) },
                contentAlignment = Alignment.Center,
            ) {
                Text(OrgTree.glyph(emoji), style = ImType.panel)
            }
        }
    }
}

/** Who reacted with each emoji, one group per emoji in display order. */
@Composable
fun ReactionWhoSheet(who: List<ReactionCount>, name: (Long) -> String, onDismiss: () -> Unit) {
    val colors = LocalImColors.current
    ImBottomSheet(onDismiss) {
        // The list is capped at 480dp and scrolls inside the sheet when the groups are taller.
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            // Groups use the same order as the chips. A divider goes only between groups, never
            // above the first one.
            Reactions.ordered(who).forEachIndexed { index, reaction ->
                if (index > 0) Divider()
                Column(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 12.dp)) {
                    // trim removes only outer spaces, so an empty label still leaves two spaces
                    // between glyph and count.
                    Text(
                        "${OrgTree.glyph(reaction.emoji)} ${OrgTree.label(reaction.emoji)} ${reaction.count}".trim(),
                        color = colors.text,
                        style = ImType.label,
                    )
                    // Each user id goes through name, and the names are joined with "、".
                    Text(
                        reaction.userIds.joinToString("、") { name(it) },
                        modifier = Modifier.padding(top = 4.dp),
                        color = colors.text2,
                        style = ImType.caption,
                    )
                }
            }
        }
    }
}
