/*
 * Lays out a text field's decoration as one row: the leading slot, the weighted inner field with
 * the placeholder drawn behind it, then the trailing slot. The object serves as a decoration-box
 * lambda, so invoking it with the inner field composable places that field inside the row.
 * singleLine picks between two layouts: a vertically centred row with a minimum height, or a
 * top-aligned row with 12dp vertical padding.
 */
package im.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImColors

/**
 * Decoration box of ImTextField: the optional leading slot, the inner field (with the placeholder shown beneath it
 * while the value is empty) and the optional trailing slot, laid out in one row.
 */
class ImTextFieldContent(
    val singleLine: Boolean,
    val height: Float,
    val leading: (@Composable () -> Unit)?,
    val trailing: (@Composable () -> Unit)?,
    val value: String,
    val placeholder: String,
    val style: TextStyle,
    val colors: ImColors,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        // Padding example: with a leading slot, no trailing slot and singleLine true, this gives
        // start 10dp, end 13dp, and top and bottom 0dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (singleLine) Modifier.heightIn(min = height.dp) else Modifier)
                .padding(start = if (leading != null) 10.dp else 13.dp, top = if (singleLine) 0.dp else 12.dp, end = if (trailing != null) 2.dp else 13.dp, bottom = if (singleLine) 0.dp else 12.dp),
            verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
        ) {
            leading?.invoke()
            // The gap exists only with a leading slot; otherwise the text starts right after the
            // 13dp start padding.
            if (leading != null) Spacer(Modifier.width(6.dp))
            Box(Modifier.weight(1f), contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart) {
                // The placeholder hides as soon as any character is typed, and an empty
                // placeholder draws nothing.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(
                        text = placeholder,
                        style = style.copy(color = colors.text5),
                        maxLines = if (singleLine) 1 else 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The inner field is composed after the placeholder, so it sits on top of it
                // within the Box.
                inner()
            }
            trailing?.invoke()
        }
    }
}
