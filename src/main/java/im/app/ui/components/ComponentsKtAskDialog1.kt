/*
 * Emits the body of a dialog card: a fixed-width card with capped height, clipped and filled with
 * the surface color. It holds a column with a scrolling text area (optional title, body and custom
 * content), a divider and a button area. The button area is either stacked full-width confirm and
 * dismiss rows, or one row with an optional dismiss button, a separator and the confirm button.
 * All inputs arrive as captured fields. invoke emits layout nodes straight through the composer,
 * and each node it opens must be closed by a matching end(true), while each replace group closes
 * with end(false).
 */
package im.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType

/**
 * Every input is captured at construction and read only inside invoke. `$dismissText` may be null
 * only in the side-by-side layout, because the stacked layout reads it with !! and throws a
 * NullPointerException when it is null.
 */
class ComponentsKtAskDialog1(
    val `$maxHeight`: Dp,
    @JvmField val `$c`: ImColors,
    @JvmField val `$confirmEnabled`: Boolean,
    @JvmField val `$danger`: Boolean,
    @JvmField val `$stacked`: Boolean,
    @JvmField val `$onConfirm`: Function0<Unit>,
    @JvmField val `$onDismiss`: Function0<Unit>,
    @JvmField val `$title`: String?,
    @JvmField val `$body`: String?,
    @JvmField val `$content`: (@Composable () -> Unit)?,
    @JvmField val `$confirmText`: String,
    @JvmField val `$confirmStyle`: TextStyle,
    @JvmField val `$dismissText`: String?,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val colors = `$c`
        // Width is fixed to ASK_DIALOG_WIDTH, and height may grow from 0 up to `$maxHeight`.
        // The clip to the card radius comes after sizing, so the rounded corners follow the
        // final box. The background is added after the clip, so the surface color is painted
        // inside the rounded outline even though its own shape is a rectangle.
        Column(
            Modifier.width(ASK_DIALOG_WIDTH).heightIn(max = `$maxHeight`)
                .clip(RoundedCornerShape(ImRadius.card))
                .background(colors.surface, RectangleShape),
        ) {
            // Weight 1 gives the text area only the height left after the divider and buttons are
            // measured. Under the `$maxHeight` cap, long text scrolls while the buttons stay
            // visible.
            Column(
                Modifier.fillMaxWidth().weight(1f, false).verticalScroll(rememberScrollState())
                    .padding(start = 22.dp, top = 24.dp, end = 22.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val title = `$title`
                if (title != null) {
                    Text(title, color = colors.text, textAlign = TextAlign.Center, style = ImType.head)
                }
                val body = `$body`
                if (body != null) {
                    // Without a title the body is the message itself: panel size in the text
                    // colour; under a title it is a caption in text3.
                    val untitled = title == null
                    val style = if (untitled) ImType.panel.copy(lineHeight = 24.sp) else ImType.caption.copy(lineHeight = 22.sp)
                    Text(
                        body,
                        Modifier.padding(top = if (title != null) 8.dp else 0.dp),
                        color = if (untitled) colors.text else colors.text3,
                        textAlign = TextAlign.Center,
                        style = style,
                    )
                }
                val content = `$content`
                if (content != null) {
                    Spacer(Modifier.height(14.dp))
                    content()
                }
            }
            Divider()
            val confirmEnabled = `$confirmEnabled`
            val confirmColor = if (!confirmEnabled) colors.text5 else if (`$danger`) colors.danger else colors.text
            if (`$stacked`) {
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = confirmEnabled, onClick = `$onConfirm`)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(`$confirmText`, color = confirmColor, textAlign = TextAlign.Center, style = `$confirmStyle`)
                }
                Divider()
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = `$onDismiss`)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(`$dismissText`!!, color = colors.text2, textAlign = TextAlign.Center, style = ImType.panel)
                }
            } else {
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start) {
                    val dismissText = `$dismissText`
                    if (dismissText != null) {
                        Box(
                            Modifier.weight(1f).fillMaxHeight().clickable(onClick = `$onDismiss`),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(dismissText, color = colors.text2, maxLines = 1, style = ImType.panel)
                        }
                        Box(Modifier.width(1.dp).fillMaxHeight().background(colors.border, RectangleShape))
                    }
                    Box(
                        Modifier.weight(1f).fillMaxHeight().clickable(enabled = confirmEnabled, onClick = `$onConfirm`)
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(`$confirmText`, color = confirmColor, textAlign = TextAlign.Center, style = `$confirmStyle`)
                    }
                }
            }
        }
    }
}
