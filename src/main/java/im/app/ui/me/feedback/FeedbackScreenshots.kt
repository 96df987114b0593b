package im.app.ui.me.feedback

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/** 反馈里的截图：缩略图逐张排开，点一张把它的地址交给 [onOpen]。 */
@Composable
fun Screenshots(urls: List<String>, onOpen: (String) -> Unit, modifier: Modifier) {
    FlowRow(modifier) {
        urls.forEach { url ->
            AsyncImage(url, null, Modifier.padding(end = 8.dp, bottom = 8.dp).size(88.dp).clickable { onOpen(url) })
        }
    }
}
