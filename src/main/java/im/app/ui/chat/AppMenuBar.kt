/*
 * The menu bar of a bot conversation, shown instead of the input: one button per top-level item.
 * An item with sub-items opens them in a popup above the button; any other item is picked at once.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import im.app.ui.components.Divider
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.AppMenuItem

@Composable
fun AppMenuBar(menu: List<AppMenuItem>, onPick: (AppMenuItem) -> Unit) {
    val colors = LocalImColors.current
    // A full-width divider is drawn first, above the bar.
    Divider()
    // IntrinsicSize.Min makes the row as tall as its tallest child, so the fillMaxHeight buttons
    // and separators stretch to match it. The row is never shorter than 52dp.
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).height(IntrinsicSize.Min).background(colors.surface)) {
        menu.forEachIndexed { index, item ->
            if (index > 0) Box(Modifier.width(1.dp).fillMaxHeight().padding(vertical = 14.dp).background(colors.divider))
            // Keyed by the item, so each button has its own open flag, and a changed item starts
            // closed.
            val open = remember(item) { mutableStateOf(false) }
            // The buttons share the width equally. The click handler is built from the item,
            // onPick and this open flag.
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .clickable(onClick = `AppMenuBarKt$$ExternalSyntheticLambda0`(item, onPick, open as MutableState<*>) as () -> Unit),
                contentAlignment = Alignment.Center,
            ) {
                // A long label is cut to one line with an ellipsis.
                Text(item.text, color = colors.text, style = ImType.label, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                // The popup exists only while this item's flag is set.
                if (open.value) {
                    // Anchored at the button's bottom centre and lifted by 160. IntOffset is in
                    // pixels, not dp, so the gap on screen varies with display density.
                    Popup(
                        alignment = Alignment.BottomCenter,
                        offset = IntOffset(0, -160),
                        onDismissRequest = `AppMenuBarKt$$ExternalSyntheticLambda1`(open as MutableState<*>, 0) as () -> Unit,
                    ) {
                        // At least 120dp wide, with an 8dp shadow and 8dp rounded corners.
                        Column(
                            Modifier.widthIn(min = 120.dp).shadow(8.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp)).background(colors.surface),
                        ) {
                            // Dividers sit between sub-items only.
                            item.subItems.forEachIndexed { i, sub ->
                                if (i > 0) Divider()
                                // clickable comes before padding, so the padding lies inside the
                                // tap area and the whole row is tappable.
                                Text(
                                    sub.text,
                                    Modifier.fillMaxWidth()
                                        .clickable(onClick = `AppMenuBarKt$$ExternalSyntheticLambda0`(onPick, sub, open as MutableState<*>) as () -> Unit)
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    color = colors.text,
                                    style = ImType.menu,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
