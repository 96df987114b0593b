/*
 * The icon button at the start of the meeting's top bar: shrinks the meeting to its floating
 * window.
 */
package im.app.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImIcon

/** 顶栏的缩小按钮。 */
@Composable
fun BarIcon(onClick: () -> Unit) {
    Box(Modifier.size(48.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        ImIcon(R.drawable.ic_expand_more, Color.White, 28.dp)
    }
}
