@file:JvmMultifileClass
@file:JvmName("ComponentsKt")

package im.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jk.im.R
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import kotlinx.coroutines.delay

/** Horizontal page margin shared by rows, headers and fields. */
val PAGE_GUTTER = 16.dp
val ROW_HEIGHT = 52.dp
val PERSON_AVATAR = 40.dp
val PERSON_ROW_HEIGHT = 64.dp
val SECTION_GAP = 8.dp
val ASK_DIALOG_WIDTH = 300.dp

/** A drawable resource tinted with [tint] at a square [size]. */
@JvmName("ImIcon_BazWgJc")
@Composable
fun ImIcon(@DrawableRes icon: Int, tint: Color, size: Dp, modifier: Modifier = Modifier) {
    Icon(painterResource(icon), null, modifier.size(size), tint)
}

/** A full-width hairline in the divider colour. */
@Composable
fun Divider(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(0.5.dp).background(LocalImColors.current.divider))
}

/** The divider between rows, inset by the page gutter. */
@Composable
fun RowDivider() {
    Divider(Modifier.padding(start = PAGE_GUTTER))
}

/** A band of the page colour between two sections. */
@Composable
fun SectionGap(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(SECTION_GAP).background(sectionPageColor()))
}

/** The page colour behind sectioned screens. */
@Composable
@ReadOnlyComposable
fun sectionPageColor(): Color = LocalImColors.current.surfaceSoft

/**
 * A group of rows on the surface colour. A section other than the first is preceded by a gap;
 * [title] is shown above the rows, as a caption (FLAT) or on the page colour (BAND).
 */
@Composable
fun Section(
    modifier: Modifier = Modifier,
    title: String? = null,
    first: Boolean = false,
    style: SectionStyle = SectionStyle.BAND,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalImColors.current
    Column(modifier.fillMaxWidth()) {
        if (!first && style == SectionStyle.BAND) SectionGap()
        if (title != null) {
            Text(
                title,
                Modifier.fillMaxWidth()
                    .background(if (style == SectionStyle.BAND) sectionPageColor() else c.surface)
                    .padding(start = PAGE_GUTTER, end = PAGE_GUTTER, top = if (first) 12.dp else 4.dp, bottom = 6.dp),
                color = c.text3,
                style = ImType.meta,
            )
        }
        Column(Modifier.fillMaxWidth().background(c.surface), content = content)
    }
}

/** A header band on the page colour, e.g. an index letter above contacts. */
@JvmName("BandHeader_rAjV9yQ")
@Composable
fun BandHeader(text: String, start: Dp = PAGE_GUTTER) {
    val c = LocalImColors.current
    Text(
        text,
        Modifier.fillMaxWidth().background(sectionPageColor()).padding(start = start, end = PAGE_GUTTER, top = 6.dp, bottom = 6.dp),
        color = c.text3,
        style = ImType.meta,
    )
}

/** A small label above a field or list. */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = LocalImColors.current.text3, style = ImType.fieldLabel)
}

/**
 * A title bar with the title centred between a leading and a trailing slot; the wider slot plus
 * [titleGap] is kept free on both sides (CenteredTitleBarMeasurePolicy).
 */
@JvmName("CenteredTitleBar_Y8nXx9Y")
@Composable
fun CenteredTitleBar(
    text: String,
    modifier: Modifier = Modifier,
    startWidth: Dp = 0.dp,
    leading: @Composable RowScope.() -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
    subtitle: String? = null,
    titleGap: Dp = 8.dp,
    textStyle: TextStyle = ImType.head,
) {
    val c = LocalImColors.current
    Layout(
        content = {
            Row(Modifier.padding(start = startWidth), verticalAlignment = Alignment.CenterVertically) { leading() }
            Row(verticalAlignment = Alignment.CenterVertically) { trailing() }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text, color = c.text, style = textStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!subtitle.isNullOrEmpty()) {
                    Text(subtitle, color = c.text3, style = ImType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .background(c.surface)
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 48.dp),
        measurePolicy = remember(titleGap) { CenteredTitleBarMeasurePolicy(titleGap) },
    )
}

/**
 * The bar of a secondary page: a back button (or [back] when given) left of a centred title.
 * [backWidth] widens the back slot, e.g. for an unread count beside the arrow.
 */
@JvmName("SecondaryAppBar_WH_ejsw")
@Composable
fun SecondaryAppBar(
    title: String,
    onBack: () -> Unit,
    back: (@Composable () -> Unit)? = null,
    subtitle: String? = null,
    backWidth: Dp = 0.dp,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    CenteredTitleBar(
        title,
        leading = {
            if (back != null) back() else IconButton48(R.drawable.ic_arrow_back, onClick = onBack)
            if (backWidth > 0.dp) Spacer(Modifier.width(backWidth))
        },
        trailing = { actions?.invoke(this) },
        subtitle = subtitle,
    )
}

/** The bar of a home tab: a left-aligned title and trailing actions. */
@Composable
fun TabAppBar(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth()
            .background(c.surface)
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 52.dp)
            .padding(start = PAGE_GUTTER, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = c.text, style = ImType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

/** The filled confirm button at the end of a title bar ("完成", "保存", "发送"). */
@Composable
fun TopBarButton(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = LocalImColors.current
    Box(
        modifier
            .heightIn(min = 32.dp)
            .clip(RoundedCornerShape(ImRadius.small))
            .background(if (enabled) c.accent else c.fillMute)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) c.onAccent else c.text4, style = ImType.buttonSmall, maxLines = 1)
    }
}

/** A plain text action in a title bar. */
@Composable
fun TitleBarTextButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 48.dp).clickable(onClick = onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = LocalImColors.current.text, style = ImType.panel, maxLines = 1)
    }
}

/** A 48dp touch target holding an icon. */
@JvmName("IconButton48_3MZ6nm0")
@Composable
fun IconButton48(
    @DrawableRes icon: Int,
    tint: Color = Color.Unspecified,
    size: Dp = 22.dp,
    contentDescription: String? = null,
    onClick: () -> Unit,
) {
    val color = if (tint == Color.Unspecified) LocalImColors.current.text else tint
    Box(
        Modifier.size(48.dp).clip(CircleShape).clickable(onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        ImIcon(icon, color, size)
    }
}

/**
 * A settings row: optional icon, title, optional value and a chevron when clickable. [divider]
 * draws the inset divider below the row; [danger] colours the title.
 */
@Composable
fun MenuRow(
    @DrawableRes icon: Int?,
    title: String,
    value: String? = null,
    divider: Boolean = false,
    danger: Boolean = false,
    onClick: (() -> Unit)?,
) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxWidth().background(c.surface)) {
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = ROW_HEIGHT)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                ImIcon(icon, if (danger) c.danger else c.text2, 22.dp)
                Spacer(Modifier.width(12.dp))
            }
            Text(title, Modifier.weight(1f), color = if (danger) c.danger else c.text, style = ImType.panel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!value.isNullOrEmpty()) {
                Text(
                    value,
                    Modifier.padding(start = 12.dp).widthIn(max = 200.dp),
                    color = c.text3,
                    style = ImType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                )
            }
            if (onClick != null) {
                Spacer(Modifier.width(4.dp))
                ImIcon(R.drawable.ic_chevron_right, c.text5, 18.dp)
            }
        }
        if (divider) RowDivider()
    }
}

/** A row with a title and a switch; [divider] draws the inset divider below it. */
@Composable
fun SwitchRow(title: String, checked: Boolean, divider: Boolean = false, onCheckedChange: (Boolean) -> Unit) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxWidth().background(c.surface)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), color = c.text, style = ImType.panel)
            ImSwitch(checked, onCheckedChange)
        }
        if (divider) RowDivider()
    }
}

/** The app's switch, in the accent colour. */
@Composable
fun ImSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    val c = LocalImColors.current
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.onAccent,
            checkedTrackColor = c.accent,
            checkedBorderColor = c.accent,
            uncheckedThumbColor = c.surface,
            uncheckedTrackColor = c.fillMute,
            uncheckedBorderColor = c.borderStrong,
        ),
    )
}

/** A round check mark: filled accent when [checked], an empty ring otherwise; dimmed when disabled. */
@Composable
fun CheckCircle(checked: Boolean, enabled: Boolean = true) {
    val c = LocalImColors.current
    val fill = if (!enabled) c.fillMute else c.accent
    Box(
        Modifier.size(20.dp)
            .clip(CircleShape)
            .then(if (checked) Modifier.background(fill) else Modifier.border(1.5.dp, if (enabled) c.borderStrong else c.border, CircleShape)),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) ImIcon(R.drawable.ic_check, c.onAccent, 14.dp)
    }
}

/** The main call to action: a filled accent button. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    heightDp: Dp = 46.dp,
    enabled: Boolean = true,
) {
    val c = LocalImColors.current
    Box(
        modifier
            .height(heightDp)
            .clip(RoundedCornerShape(ImRadius.ctrl))
            .background(if (enabled) c.accent else c.fillMute)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) c.onAccent else c.text4, style = ImType.button, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** An outlined button for the secondary choice. */
@JvmName("SecondaryButton_hGBTI10")
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    heightDp: Dp = 46.dp,
    enabled: Boolean = true,
) {
    val c = LocalImColors.current
    Box(
        modifier
            .height(heightDp)
            .clip(RoundedCornerShape(ImRadius.ctrl))
            .border(BorderStroke(1.dp, c.borderStrong), RoundedCornerShape(ImRadius.ctrl))
            .background(c.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) c.text else c.text4, style = ImType.button, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Secondary buttons side by side when their [needs] fit the width, stacked otherwise
 * (SecondaryButtonRowContent).
 */
@Composable
fun SecondaryButtonRow(
    buttons: List<Pair<String, () -> Unit>>,
    needs: List<Dp>,
    modifier: Modifier = Modifier,
    gap: Dp = 12.dp,
    height: Dp = 40.dp,
) {
    val content = remember(needs, gap, buttons, height) { SecondaryButtonRowContent(needs, gap, buttons, height) }
    BoxWithConstraints(modifier.fillMaxWidth()) { with(content) { invoke() } }
}

/** A compact outlined button inside rows and cards. */
@Composable
fun SmallButton(label: String, onClick: () -> Unit) {
    val c = LocalImColors.current
    Box(
        Modifier.heightIn(min = 28.dp)
            .clip(RoundedCornerShape(ImRadius.small))
            .border(1.dp, c.borderStrong, RoundedCornerShape(ImRadius.small))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = c.text, style = ImType.buttonSmall, maxLines = 1)
    }
}

/** Link-coloured text that runs [onClick]. */
@Composable
fun TextLink(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(
        text,
        modifier.clip(RoundedCornerShape(ImRadius.badge)).clickable(onClick = onClick).padding(horizontal = 2.dp, vertical = 2.dp),
        color = LocalImColors.current.link,
        style = ImType.caption,
    )
}

/**
 * A centred empty or error page: icon, title, optional subtitle, an optional primary action and an
 * optional secondary action.
 */
@Composable
fun EmptyState(
    @DrawableRes icon: Int,
    title: String,
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    val c = LocalImColors.current
    Column(
        modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ImIcon(icon, c.text5, 48.dp)
        Text(title, Modifier.padding(top = 14.dp), color = c.text2, style = ImType.panel, textAlign = TextAlign.Center)
        if (!subtitle.isNullOrEmpty()) {
            Text(subtitle, Modifier.padding(top = 6.dp), color = c.text4, style = ImType.caption, textAlign = TextAlign.Center)
        }
        if (actionLabel != null && onAction != null) {
            PrimaryButton(actionLabel, onAction, Modifier.padding(top = 20.dp).widthIn(min = 140.dp), 40.dp)
        }
        if (secondaryLabel != null && onSecondary != null) {
            TextLink(secondaryLabel, Modifier.padding(top = 12.dp), onSecondary)
        }
    }
}

/** A short empty note inside a list, with an optional icon above it. */
@Composable
fun InlineEmpty(text: String, @DrawableRes icon: Int? = null) {
    val c = LocalImColors.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 40.dp, horizontal = PAGE_GUTTER),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) ImIcon(icon, c.text5, 36.dp, Modifier.padding(bottom = 10.dp))
        Text(text, color = c.text4, style = ImType.caption, textAlign = TextAlign.Center)
    }
}

/** A centred spinner with an optional line of text below. */
@Composable
fun LoadingState(text: String? = null, modifier: Modifier = Modifier) {
    val c = LocalImColors.current
    Column(
        modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spinner(24.dp, c.text3)
        if (!text.isNullOrEmpty()) Text(text, Modifier.padding(top = 12.dp), color = c.text3, style = ImType.caption)
    }
}

/** An indeterminate circular progress indicator. */
@JvmName("Spinner_kbKKJSQ")
@Composable
fun Spinner(size: Dp = 20.dp, color: Color = Color.Unspecified) {
    CircularProgressIndicator(
        Modifier.size(size),
        color = if (color == Color.Unspecified) LocalImColors.current.text3 else color,
        strokeWidth = if (size < 16.dp) 1.5.dp else 2.dp,
    )
}

/**
 * Covers the screen and swallows every touch while work runs; the dimmed card with a spinner
 * appears only after 300 ms so quick operations do not flash it.
 */
@Composable
fun BusyMask(text: String? = null) {
    val c = LocalImColors.current
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { ComponentsKtBusyMask11(shown).invoke(this) }
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) { BusyMaskPointerInput() },
        contentAlignment = Alignment.Center,
    ) {
        if (shown.value) {
            Column(
                Modifier.clip(RoundedCornerShape(ImRadius.card)).background(c.ink).padding(horizontal = 24.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spinner(24.dp, c.onInk)
                if (!text.isNullOrEmpty()) Text(text, Modifier.padding(top = 10.dp), color = c.onInk, style = ImType.caption)
            }
        }
    }
}

/** A small rounded label; [strong] fills it with the accent colour. */
@Composable
fun ImTag(text: String, strong: Boolean = false, modifier: Modifier = Modifier) {
    val c = LocalImColors.current
    Text(
        text,
        modifier
            .clip(RoundedCornerShape(ImRadius.badge))
            .background(if (strong) c.accent else c.fillQuiet)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = if (strong) c.onAccent else c.text3,
        style = ImType.tag,
        maxLines = 1,
    )
}

/** A small red dot; [border] rings it with the surface colour so it reads over icons. */
@Composable
fun DotBadge(modifier: Modifier = Modifier, border: Boolean = false) {
    val c = LocalImColors.current
    Box(
        modifier.size(8.dp)
            .then(if (border) Modifier.border(1.5.dp, c.surface, CircleShape) else Modifier)
            .clip(CircleShape)
            .background(c.danger),
    )
}

/** A time separator in a timeline: a centred caption. */
@Composable
fun TimeChip(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(text, color = LocalImColors.current.text4, style = ImType.meta)
    }
}

/** A rounded search box with a search icon and a placeholder. */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val c = LocalImColors.current
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = ImType.input.copy(color = c.text),
        cursorBrush = SolidColor(c.accent),
        decorationBox = { inner ->
            Row(
                Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(ImRadius.small)).background(c.fillQuiet).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ImIcon(R.drawable.ic_search, c.text3, 18.dp)
                Spacer(Modifier.width(6.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (query.isEmpty()) Text(placeholder, color = c.text4, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    inner()
                }
            }
        },
    )
}

/** The app's bordered text field; the decoration is ImTextFieldContent. */
@Composable
fun ImTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    minHeight: Dp = 44.dp,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isError: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = LocalImColors.current
    val style = ImType.input.copy(color = c.text)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(ImRadius.ctrl))
            .background(c.surface)
            .border(1.dp, if (isError) c.danger else c.borderCtrl, RoundedCornerShape(ImRadius.ctrl)),
        textStyle = style,
        singleLine = singleLine,
        maxLines = maxLines,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(c.accent),
        decorationBox = { inner ->
            ImTextFieldContent(singleLine, minHeight.value, leading, trailing, value, placeholder, style, c).invoke(inner)
        },
    )
}

/**
 * A bottom sheet of actions with an optional [title] line above them and a cancel row below; an
 * action runs after the sheet has closed.
 */
@Composable
fun ActionSheet(onDismiss: () -> Unit, actions: List<SheetAction>, title: String? = null, cancel: Boolean = true) {
    ImBottomSheet(onDismiss) { sheet ->
        val c = LocalImColors.current
        if (!title.isNullOrEmpty()) {
            Text(
                title,
                Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
                color = c.text3,
                style = ImType.caption,
                textAlign = TextAlign.Center,
            )
            Divider()
        }
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            actions.forEachIndexed { i, action ->
                Box(
                    Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable { sheet.dismiss(action.onClick) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(action.label, color = if (action.danger) c.danger else c.text, style = ImType.panel)
                }
                if (i < actions.lastIndex) Divider()
            }
        }
        if (cancel) {
            Box(Modifier.fillMaxWidth().height(8.dp).background(c.surfaceSoft))
            Box(
                Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable { sheet.dismiss(null) },
                contentAlignment = Alignment.Center,
            ) {
                Text("取消", color = c.text, style = ImType.panel)
            }
        }
    }
}

/**
 * A bottom sheet with one text field (InputSheetContent). [filter] cleans every edit, [canConfirm]
 * enables "完成", and [error] gives the inline error for the current text.
 */
@Composable
fun InputSheet(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    placeholder: String = "",
    canConfirm: (String) -> Boolean = { it.isNotBlank() },
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    filter: (String) -> String = { it },
    error: (String) -> String? = { null },
) {
    val text = remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    ImBottomSheet(onDismiss) { sheet ->
        InputSheetContent(
            sheet, title, placeholder, text, focus, LocalImColors.current, singleLine, keyboardType,
            filter, error(text.value), canConfirm(text.value), onConfirm,
        )
    }
}

/** One tile of an ActionGridPanel. */
class ActionGridCell(@DrawableRes val icon: Int, val label: String, val onClick: () -> Unit, val danger: Boolean = false)

/**
 * A bottom sheet with a header (leading slot, title, subtitle) and a grid of action tiles, four a
 * row (ActionGridPanel1).
 */
@Composable
fun ActionGridPanel(
    title: String,
    subtitle: String?,
    onDismiss: () -> Unit,
    cells: List<ActionGridCell>,
    maxGrid: Dp = 360.dp,
    leading: @Composable () -> Unit,
) {
    val c = LocalImColors.current
    val panel = remember(c, maxGrid, leading, title, subtitle, cells) { ActionGridPanel1(c, maxGrid, leading, title, subtitle, cells) }
    ImBottomSheet(onDismiss) { sheet -> panel(this, sheet) }
}


/** The shape of a bottom sheet: rounded top corners. */
val ImSheetShape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)

/** Lines of text, each after a bullet dot. */
@JvmName("BulletLines_t6yy7ic")
@Composable
fun BulletLines(lines: List<*>, style: TextStyle, color: Color, bulletColor: Color, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        lines.forEach { line ->
            Row {
                Text("•", Modifier.padding(end = 6.dp), color = bulletColor, style = style)
                Text(line.toString(), Modifier.weight(1f), color = color, style = style)
            }
        }
    }
}

/** A full-width action row at the bottom of a sheet. */
@Composable
fun SheetButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = LocalImColors.current
    Box(
        Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) c.text else c.text4, style = ImType.panel.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold))
    }
}

/** The cancel row of a sheet, closing it; [gap] puts a band of the page colour above it. */
@Composable
fun CancelButton(text: String, sheet: ImBottomSheetScope, gap: Boolean) {
    val c = LocalImColors.current
    if (gap) Box(Modifier.fillMaxWidth().height(8.dp).background(c.surfaceSoft)) else Divider()
    Box(
        Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable { sheet.dismiss() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = c.text2, style = ImType.panel)
    }
}
