/*
 * Small composables that the merged lambda hubs of this package call (AppLogo, Thumb,
 * RoomMemberCell, PdfList, PermissionDenied, NewTag, Skeleton), each built from the pieces of the
 * screen it belongs to.
 */
package im.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.media.AttachmentImage
import im.app.ui.components.Avatar
import im.app.ui.components.EmptyState
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.NetImage
import im.app.ui.media.PdfDoc
import im.app.ui.media.PdfListContent
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.protocol.AssistantApp
import im.data.network.GroupEntryApi

/** An assistant app's icon, filling the slot it is given. */
@Composable
fun AppLogo(app: AssistantApp) {
    NetImage(app.icon, app.name, Modifier.fillMaxSize())
}

/** An attachment's thumbnail, filling the slot it is given. */
@Composable
fun Thumb(image: AttachmentImage) {
    NetImage(image, null, Modifier.fillMaxSize())
}

/** One member of a face-to-face room: avatar over the name, as NearbyRoom lists them. */
@Composable
fun RoomMemberCell(m: GroupEntryApi.RoomMember) {
    Column(Modifier.width(56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(m.name, m.userId, 48.dp, avatarUrl = m.avatar)
        Text(m.name, color = LocalImColors.current.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The pages of an opened PDF at the list's width, one PdfListItem each. */
@Composable
fun PdfList(doc: PdfDoc) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val view = with(LocalDensity.current) { IntSize(maxWidth.roundToPx(), maxHeight.roundToPx()) }
        LazyColumn(Modifier.fillMaxSize(), content = PdfListContent(doc, view.width, view))
    }
}

/** The camera permission was refused: says so and offers the app's system settings page. */
@Composable
fun PermissionDenied(context: Context) {
    EmptyState(R.drawable.ic_photo_camera, "没有相机权限，可以在系统设置里开启", actionLabel = "去设置", onAction = {
        runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    })
}

/** The small "新" tag set beside something new. */
@Composable
fun NewTag() {
    ImTag("新", strong = true)
}

/** Placeholder lines in the quiet fill colour while a page's content loads. */
@Composable
fun Skeleton() {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth().padding(PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(3) { Box(Modifier.fillMaxWidth().height(16.dp).background(colors.fillQuiet)) }
    }
}
