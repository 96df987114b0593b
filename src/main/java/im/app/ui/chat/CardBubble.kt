/*
 * Renders a structured chat card as a rounded, bordered bubble with an optional source header, a
 * title row with a status tag, a label/value field grid and a button area. CardBubble either hands
 * notice cards to NoticeCard or lays out the standard card itself, and both layouts end with
 * CardButtons. CardButtons splits the buttons into chevron rows and a footer of CardActionButton
 * pills. Every tap, whether on a field or a button, goes back through the single onAction
 * callback, and the loading predicate is asked per button key. CardUi supplies the default buttons
 * and field tap targets whenever the caller passes none.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jk.im.R
import im.app.ui.assistant.LocalAssistantNav
import im.app.ui.components.ImIcon
import im.app.ui.components.Spinner
import im.app.ui.components.dashedBorder
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.workbench.AppIcon
import im.core.model.WorkbenchApp
import im.core.presentation.CardButton
import im.core.presentation.CardColor
import im.core.presentation.CardTap
import im.core.presentation.CardUi
import im.core.protocol.CardContent
import im.core.protocol.CardField

/**
 * Line height shared by field labels and values, so a one-line label lines up with the first line
 * of a value that wraps in the same row.
 */
private val FIELD_LINE_HEIGHT = 20.sp

/**
 * Footer pill for a callback button. A primary pill is filled with the text color and has no
 * border, while the others are transparent with a control-colored border. While loading, the click
 * is disabled and a spinner in the same foreground color replaces the label, and the pill keeps a
 * minimum height of 36dp.
 */
@Composable
private fun CardActionButton(button: CardButton, primary: Boolean, loading: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(ImRadius.small)
    val fill = if (primary) colors.text else Color.Transparent
    Box(
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(fill)
            .then(if (primary) Modifier else Modifier.border(1.dp, colors.borderCtrl, shape))
            .clickable(enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val textColor = if (primary) colors.onInk else colors.text2
        if (loading) Spinner(14.dp, textColor) else Text(button.text, style = ImType.buttonSmall, color = textColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Standard card bubble. meta switches to a muted fill and a stronger border. clicks is chained
 * after clip, background and border, so its gestures act inside the rounded shape. buttons and
 * fieldTaps, when given, replace what CardUi would derive from the card.
 */
@Composable
fun CardBubble(
    card: CardContent,
    meta: Boolean,
    clicks: Modifier,
    onAction: (CardButton) -> Unit,
    elapsedMs: Long,
    compact: Boolean = false,
    app: WorkbenchApp? = null,
    onAppClick: (() -> Unit)? = null,
    loading: (String?) -> Boolean = { false },
    notice: Boolean = false,
    buttons: List<CardButton>? = null,
    fieldTaps: List<CardButton?>? = null,
    radius: Dp = BUBBLE_RADIUS,
    sectioned: Boolean = false,
) {
    // Notice cards use their own layout and ignore compact, app, onAppClick, buttons, fieldTaps,
    // radius and sectioned.
    if (notice) {
        NoticeCard(card, meta, clicks, onAction, elapsedMs, loading)
        return
    }
    // Without an explicit source app, cards carrying a native meeting action are attributed to the meeting app.
    val source = app ?: remember(card) {
        card.actions
            .firstOrNull { it.type == "native" && it.native?.page == "meeting" }
            ?.let { WorkbenchApp("会议", "videocam") }
    }
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(radius)
    // Computed once and used twice: as the width cap below and as the base for the 40% label-width
    // limit.
    val bubbleWidth = bubbleWidth(BUBBLE_TEXT_MAX_WIDTH)
    // Compact cards fill the available width; others are capped at the bubble width.
    val width = (if (compact) Modifier.fillMaxWidth() else Modifier.widthIn(max = bubbleWidth).fillMaxWidth())
        .clip(shape)
        .background(if (meta) colors.fillMute else colors.surface)
        .border(1.dp, if (meta) colors.borderStrong else colors.border, shape)
        .then(clicks)
    Column(modifier = width, horizontalAlignment = Alignment.Start) {
        // Source header: app icon and name, followed by a divider.
        if (source != null) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .then(if (onAppClick != null) Modifier.clickable { onAppClick() } else Modifier)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(source, 22.dp)
                Spacer(Modifier.width(8.dp))
                Text(source.name, style = ImType.sourceName, color = colors.text2, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        }
        // True when the card has no fields. It selects 13dp bottom padding instead of 8dp and
        // suppresses the sectioned divider.
        val tap = card.fields.isEmpty()
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 14.dp, top = if (sectioned) 14.dp else if (source != null) 11.dp else 13.dp, end = 14.dp, bottom = if (sectioned) 12.dp else if (tap) 13.dp else 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                card.title,
                modifier = Modifier.weight(1f),
                style = if (sectioned) ImType.card.copy(fontWeight = FontWeight.W700) else ImType.card,
                color = colors.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The tag appears only for non-empty status text. The 0.5dp top padding shifts it
            // slightly down against the title's first line.
            card.status?.takeIf { it.text.isNotEmpty() }?.let {
                Spacer(Modifier.width(8.dp))
                Box(Modifier.padding(top = 0.5.dp)) {
                    CardStatusTag(it.text)
                }
            }
        }
        if (sectioned && !tap) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        }
        if (card.fields.isNotEmpty()) {
            val textMeasurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // The label column width is the widest label, measured in caption style and converted
            // to dp. It is recomputed only when the field list changes. maxOf cannot throw here
            // because the enclosing branch requires at least one field.
            val naturalLabelWidth = remember(card.fields) {
                card.fields.maxOf { field ->
                    with(density) { textMeasurer.measure(field.label, ImType.caption).size.width.toDp() }
                }
            }
            // Capped at 40% of the bubble width. For example, a 300dp bubble and a 150dp widest
            // label give 120dp, and longer labels then ellipsize on one line.
            val labelWidth = minOf(naturalLabelWidth, bubbleWidth * 0.4f)
            val valueStyle = ImType.caption.copy(lineHeight = FIELD_LINE_HEIGHT)
            Column(
                modifier = Modifier.padding(start = 14.dp, top = if (sectioned) 12.dp else 2.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tappable fields make the whole row clickable and underline the value.
                card.fields.forEachIndexed { index, field ->
                    val resolvedTap = if (fieldTaps != null) fieldTaps.getOrNull(index) else CardUi.fieldTap(card, field)
                    val rowModifier = resolvedTap?.let { target -> Modifier.clickable { onAction(target) } } ?: Modifier
                    Row(Modifier.fillMaxWidth().then(rowModifier), verticalAlignment = Alignment.Top) {
                        val s = if (resolvedTap != null) valueStyle.copy(textDecoration = TextDecoration.Underline) else valueStyle
                        val c = if (resolvedTap != null) colors.text2 else colors.text
                        // Every label gets the same fixed width, so values start at one x position
                        // across all rows.
                        Text(field.label, style = valueStyle, color = colors.text4, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(labelWidth))
                        Spacer(Modifier.width(12.dp))
                        Text(field.value, style = s, color = c, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
        // An explicit buttons list wins. Otherwise CardUi.buttons works from the card, the elapsed
        // time and whether LocalAssistantNav currently provides a value.
        val buttonContent = buttons ?: CardUi.buttons(card, elapsedMs, LocalAssistantNav.current != null)
        CardButtons(buttonContent, onAction, loading)
    }
}

/**
 * Button area shared by both card layouts. An empty list draws nothing, not even the top divider.
 */
@Composable
internal fun CardButtons(buttons: List<CardButton>, onAction: (CardButton) -> Unit, loading: (String?) -> Boolean) {
    val colors = LocalImColors.current
    // Non-callback buttons render as full-width rows with a trailing chevron; callback buttons
    // share a footer row, the last one filled.
    val rows = buttons.filter { it.tap != CardTap.CALLBACK }
    val footer = buttons.filter { it.tap == CardTap.CALLBACK }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        if (buttons.isNotEmpty()) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        rows.forEachIndexed { index, button ->
            if (index > 0) Box(Modifier.padding(start = 14.dp).fillMaxWidth().height(1.dp).background(colors.divider))
            val active = button.tap != CardTap.DISABLED
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { onAction(button) }.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(button.text, style = ImType.caption, color = if (active) colors.text else colors.text4, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Disabled rows dim both the label and the chevron.
                ImIcon(
                    R.drawable.ic_chevron_right,
                    if (active) colors.text4 else colors.text5,
                    18.dp,
                )
            }
        }
        // The footer's top padding is 12dp when it stands alone and 4dp after chevron rows. Every
        // pill has weight 1f, so pills share the width equally. Only the last pill is primary, and
        // each pill's loading state is looked up by its own key.
        if (footer.isNotEmpty()) Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = if (rows.isEmpty()) 12.dp else 4.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            footer.forEachIndexed { index, button ->
                CardActionButton(button, index == footer.lastIndex, loading(button.key), Modifier.weight(1f)) { onAction(button) }
            }
        }
    }
}

/**
 * Card status tags always use the compact ERROR style, which is text-colored fill with onInk
 * lettering.
 */
@Composable
fun CardStatusTag(text: String) = StatusTag(text, CardColor.ERROR, compact = true)

/**
 * Notice layout. Fields are split into three groups by exact match of their label against two
 * fixed labels, and each group keeps its original order. The groups render as fields with the
 * first label, then the unmatched fields, then fields with the second label, in decreasing text
 * emphasis. The radius and full width are fixed, and buttons always come from CardUi.
 */
@Composable
internal fun NoticeCard(
    content: CardContent,
    meta: Boolean,
    modifier: Modifier,
    onAction: (CardButton) -> Unit,
    elapsedMs: Long,
    loading: (String?) -> Boolean,
) {
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(BUBBLE_RADIUS)
    val allFields = content.fields
    // Each field lands in exactly one of the three lists. All three are remembered against the
    // same field list, so they stay consistent with each other.
    val explanations = remember(allFields) { allFields.filter { it.label == "说明" } }
    val hints = remember(allFields) { allFields.filter { it.label == "提示" } }
    val fields = remember(allFields) { allFields.filter { it.label != "说明" && it.label != "提示" } }
    val color = if (meta) colors.fillMute else colors.surface
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color)
            .border(1.dp, if (meta) colors.borderStrong else colors.border, shape)
            .then(modifier),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(content.title, style = ImType.title.copy(fontWeight = FontWeight.W700), color = colors.text, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                content.status?.text?.takeIf { it.isNotEmpty() }?.let { status -> Spacer(Modifier.width(8.dp)); CardStatusTag(status) }
            }
            explanations.forEach { field ->
                Spacer(Modifier.height(12.dp))
                NoticeText(content, field, onAction) { style -> Text(field.value, style = style, color = colors.text2) }
            }
            if (fields.isNotEmpty()) {
                // The gap before the plain fields is 12dp when they sit directly under the title
                // and 14dp after explanations. No gap is added when there are no plain fields.
                Spacer(Modifier.height(if (explanations.isEmpty()) 12.dp else 14.dp))
            }
            fields.forEachIndexed { index, field ->
                if (index > 0) Spacer(Modifier.height(6.dp))
                NoticeText(content, field, onAction) { style -> Text(field.value, style = style, color = colors.text3) }
            }
            hints.forEach { field ->
                Spacer(Modifier.height(14.dp))
                NoticeText(content, field, onAction) { style -> Text(field.value, style = style, color = colors.text4) }
            }
        }
        CardButtons(CardUi.buttons(content, elapsedMs, LocalAssistantNav.current != null), onAction, loading)
    }
}

/**
 * Resolves the field's tap target through CardUi.fieldTap and hands the text slot a body style,
 * underlined when tappable. The slot chooses only the color. The clickable Box wraps the text, so
 * the tap area matches the text bounds.
 */
@Composable
private fun NoticeText(
    content: CardContent,
    field: CardField,
    onAction: (CardButton) -> Unit,
    text: @Composable (TextStyle) -> Unit,
) {
    // Fields bound to a card button are clickable and rendered underlined.
    val tap = CardUi.fieldTap(content, field)
    val modifier = when {
        tap != null -> Modifier.clickable { onAction(tap) }
        else -> Modifier
    }
    Box(modifier = modifier) {
        text(if (tap != null) ImType.body.copy(textDecoration = TextDecoration.Underline) else ImType.body)
    }
}

/**
 * Maps each CardColor to a text color plus a background and border treatment. The when has no
 * else, so adding a CardColor value requires a new branch here. compact sets 20dp versus 22dp
 * minimum height, 6dp versus 8dp horizontal padding, and badge versus tag type.
 */
@Composable
fun StatusTag(text: String, color: CardColor, compact: Boolean) {
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(ImRadius.badge)
    val foreground = when (color) {
        CardColor.INFO -> colors.text2 to Modifier.background(colors.surface).dashedBorder(colors.text4, ImRadius.badge)
        CardColor.PROCESSING -> colors.text to Modifier.background(colors.surface).dashedBorder(colors.text, ImRadius.badge)
        CardColor.SUCCESS -> colors.text to Modifier.background(colors.surface).border(1.dp, colors.text, shape)
        CardColor.DEFAULT -> colors.text3 to Modifier.background(colors.fillQuiet)
        CardColor.ERROR -> colors.onInk to Modifier.background(colors.text)
        CardColor.PENDING -> colors.text2 to Modifier.background(colors.fillMute).border(1.dp, colors.borderStrong, shape)
    }
    val textColor = foreground.first
    val modifier = foreground.second
    // clip comes before the color modifier, so backgrounds fill only the badge shape. Padding
    // comes after it, so the text is inset within the colored area.
    Box(modifier = Modifier.heightIn(min = if (compact) 20.dp else 22.dp).clip(shape).then(modifier).padding(horizontal = if (compact) 6.dp else 8.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textColor, style = if (compact) ImType.badge else ImType.tag, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
