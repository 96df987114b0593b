/*
 * The camera's watermark controls: the toggle that turns the stamp on or off, and the preview of
 * the lines the photo will carry (time, place, memo).
 */
package im.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImType

/**
 * The label reads on or off from state.on, and a tap only runs state.toggle, so the state decides
 * what changes and the label follows on the next recomposition.
 */
@Composable
fun WatermarkToggle(state: WatermarkState, modifier: Modifier) {
    Text(
        if (state.on) "水印 开" else "水印 关",
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable { state.toggle.invoke() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        style = ImType.caption,
    )
}

@Composable
fun WatermarkPreview(state: WatermarkState, modifier: Modifier) {
    // When the stamp is off the preview draws nothing at all, not even the padded column.
    if (!state.on) return
    val context = LocalContext.current
    Column(modifier.padding(16.dp)) {
        // Each line PhotoStamp.lines builds from the context, place and name becomes one white
        // caption, in the order returned.
        PhotoStamp.lines(context, state.place, state.name).forEach {
            Text(it, color = Color.White, style = ImType.caption)
        }
        // While a location is still being found, a dimmed note follows the lines.
        if (state.locating) Text("定位中…", color = Color.White.copy(alpha = 0.7f), style = ImType.caption)
    }
}
