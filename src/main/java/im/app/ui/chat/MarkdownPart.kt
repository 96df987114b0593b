/*
 * One markdown block on its own, outside a bubble: the block's links open through onLink when
 * tapped, and code blocks copy to the clipboard. RenderBlock is the full-text page's form, which
 * takes the colours and the top gap from its caller.
 */
package im.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImColors
import im.app.ui.theme.LocalImColors
import im.core.presentation.MdBlock

@Composable
fun MarkdownPart(block: MdBlock, onLink: (String) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalImColors.current
    val context = LocalContext.current
    val hit = remember { MdLinkHit() }
    Box(
        modifier
            .onGloballyPositioned(BubbleCoordsCallback(hit))
            .then(hit.observe())
            .clickable(remember { MutableInteractionSource() }, null, onClick = TapLinkAction(hit, onLink)),
    ) {
        MarkdownBody(listOf(block), c.text, c.link, c.border, null, hit, { copy(context, it) })
    }
}

@Composable
fun RenderBlock(block: MdBlock, colors: ImColors, onLink: (String) -> Unit, topPad: Int) {
    CompositionLocalProvider(LocalImColors provides colors) {
        MarkdownPart(block, onLink, Modifier.padding(top = topPad.dp))
    }
}
