/*
 * The file tile: a rounded square in the colour of the file's kind, with its short label (W, X,
 * PDF, ZIP...) or, for pictures, videos and audio, a white symbol. The kind comes from the name's
 * extension, falling back to the MIME type.
 */
package im.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.jk.im.R
import im.core.presentation.FileIcon

/** The tile of a file called [name] with MIME type [mime]. */
@JvmName("FileTypeIcon_942rkJo")
@Composable
fun FileTypeIcon(mime: String, name: String, size: Dp, modifier: Modifier = Modifier) {
    FileTypeIcon(fileIconOf(mime, name), size, modifier)
}

/** The tile of [icon]. */
@JvmName("FileTypeIcon_uFdPcIQ")
@Composable
fun FileTypeIcon(icon: FileIcon, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).background(Color(icon.color), RoundedCornerShape(size * 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        when (icon) {
            FileIcon.IMAGE -> ImIcon(R.drawable.ic_image, Color.White, size * 0.5f)
            FileIcon.VIDEO -> ImIcon(R.drawable.ic_videocam, Color.White, size * 0.5f)
            FileIcon.AUDIO -> ImIcon(R.drawable.ic_mic, Color.White, size * 0.5f)
            else -> if (icon.label.isNotEmpty()) {
                // Three-letter labels get a smaller size so they fit the tile.
                Text(
                    icon.label,
                    color = Color.White,
                    fontSize = (size.value * if (icon.label.length > 1) 0.28f else 0.42f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

private fun fileIconOf(mime: String, name: String): FileIcon {
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
        ext in setOf("doc", "docx", "wps", "rtf") -> FileIcon.WORD
        ext in setOf("xls", "xlsx", "csv", "et") -> FileIcon.EXCEL
        ext in setOf("ppt", "pptx", "dps", "key") -> FileIcon.PPT
        ext == "pdf" || mime == "application/pdf" -> FileIcon.PDF
        ext in setOf("zip", "rar", "7z", "tar", "gz") -> FileIcon.ZIP
        ext == "apk" -> FileIcon.APK
        ext in setOf("txt", "md", "log", "json", "xml") || mime.startsWith("text/") -> FileIcon.TEXT
        mime.startsWith("image/") || ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp") -> FileIcon.IMAGE
        mime.startsWith("video/") || ext in setOf("mp4", "mov", "m4v", "3gp", "mkv", "avi") -> FileIcon.VIDEO
        mime.startsWith("audio/") || ext in setOf("mp3", "m4a", "aac", "wav", "amr", "ogg", "flac") -> FileIcon.AUDIO
        else -> FileIcon.OTHER
    }
}
