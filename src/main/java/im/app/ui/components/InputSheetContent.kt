/*
 * Lays out the body of a text-input bottom sheet inside a column. It shows a header with cancel,
 * title and confirm, then the field, an optional error and a bottom gap, and finally moves focus
 * to the field. The caller owns the text state; every edit passes through filter before it is
 * stored, so the state only ever holds filtered text. The caller also computes canConfirm and
 * error, so this function only reflects them. The focus requester passed in must be the one
 * attached to the field for the auto-focus to land there.
 */
package im.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import kotlinx.coroutines.delay

@Composable
internal fun ColumnScope.InputSheetContent(
    sheet: SheetScope,
    title: String,
    placeholder: String,
    text: MutableState<String>,
    focus: FocusRequester,
    c: ImColors,
    singleLine: Boolean,
    keyboardType: KeyboardType,
    filter: (String) -> String,
    error: String?,
    canConfirm: Boolean,
    onConfirm: (String) -> Unit
) {
    // Header: cancel (text) ─ centered title ─ confirm (enabled = canConfirm).
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 取消按钮的点击区域：最小高度 40.dp，横向内边距 12.dp。
        Box(
            Modifier
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(ImRadius.small))
                .clickable(onClick = { sheet.dismiss() })
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("取消", color = c.text2, style = ImType.panel)
        }
        // With weight 1f the title fills all space between the two buttons. Ellipsis on a single
        // line keeps long titles from pushing the buttons out or growing the header.
        Text(
            title,
            color = c.text,
            style = ImType.head,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The text is trimmed when the button is tapped, and the result reaches onConfirm once
        // the sheet has closed.
        TopBarButton("完成", enabled = canConfirm, onClick = { val s = text.value.trim(); sheet.dismiss { onConfirm(s) } }, modifier = Modifier.padding(end = 8.dp))
    }

    // If filter strips non-digits, typing "12a" stores "12", and the field redraws without the
    // rejected character. A non-null error switches the field into its error styling.
    ImTextField(
        value = text.value,
        onValueChange = { text.value = filter(it) },
        placeholder = placeholder,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        isError = error != null,
        modifier = Modifier.padding(horizontal = PAGE_GUTTER).focusRequester(focus)
    )
    // 内联错误文案，放在输入框下方。
    error?.let { InlineError(it, modifier = Modifier.padding(horizontal = PAGE_GUTTER)) }
    Spacer(Modifier.height(20.dp))

    // Focus the field and show the keyboard after a short delay.
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, this runs once when the content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        delay(260)
        // Any exception from requestFocus is swallowed, so the keyboard is still asked to show.
        runCatching { focus.requestFocus() }
        // The controller can be null, in which case the keyboard is simply not shown.
        keyboard?.show()
    }
}
