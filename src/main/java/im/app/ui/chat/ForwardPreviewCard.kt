/*
 * The preview of what is being forwarded, shown in the send dialog: a picture, a file name with
 * its type icon, a line of text, or a chat record's title with its first lines.
 */
package im.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import im.app.ui.components.FileTypeIcon
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

/**
 * Chooses one layout per ForwardPreview case and reads only that case's fields; every branch is
 * inset by 8.dp.
 */
@Composable
fun ForwardPreviewCard(preview: ForwardPreview) {
    val colors = LocalImColors.current
    // A Picture is loaded by AsyncImage into a 96.dp square, cropped to fill it, with no content
    // description.
    when (preview) {
        is ForwardPreview.Picture ->
            AsyncImage(preview.model, null, Modifier.padding(8.dp).size(96.dp), contentScale = ContentScale.Crop)
        is ForwardPreview.FileName -> Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is picked from both the mime type and the file name, drawn at 32.dp.
            FileTypeIcon(preview.mime, preview.name, 32.dp)
            Spacer(Modifier.width(8.dp))
            // The file name may take two lines before it is cut with an ellipsis.
            Text(preview.name, color = colors.text2, style = ImType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        is ForwardPreview.Words ->
            Text(preview.text, Modifier.padding(8.dp), color = colors.text2, style = ImType.caption, maxLines = 3, overflow = TextOverflow.Ellipsis)
        is ForwardPreview.Record -> Column(Modifier.padding(8.dp)) {
            // The record title is held to one line in the stronger text colour.
            Text(preview.title, color = colors.text2, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Each preview line takes one line in the quieter text4 colour; an empty list leaves
            // the title alone.
            preview.lines.forEach { line ->
                Text(line, color = colors.text4, style = ImType.note, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
