/*
 * The layers a mini-app's announcements draw over its container page: the list sheet (opened from
 * the title bar), the opened announcement as a popup card, and a page link from a card, which
 * slides in over the container.
 */
package im.app.ui.container

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import im.app.ui.announce.AnnouncementRows
import im.app.ui.chat.ChatKeyedAction
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.InlineEmpty
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ScrimDialog
import im.app.ui.profile.ProfileScreenKtProfileScreen6334
import im.app.ui.scan.WebPreviewScreen
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Announcement

/** 本应用的公告列表；点一条打开它的弹窗卡片，并收起列表（[onClose]）。 */
@Composable
fun AppAnnouncementList(board: AppAnnouncementBoard, onClose: () -> Unit) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxWidth()) {
        Text("公告", Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 14.dp), color = c.text, style = ImType.head, textAlign = TextAlign.Center)
        val list = board.items
        // A null board.items shows the loader and an empty list shows "暂无公告". Otherwise the rows
        // are listed newest publishedAt first. A tap stores the announcement's id in
        // board.detailId before closing the sheet, so the popup card opens as the list goes.
        when {
            list == null -> LoadingState()
            list.isEmpty() -> InlineEmpty("暂无公告")
            else -> AnnouncementRows(
                list.sortedByDescending { it.publishedAt },
                { a -> board.detailId = (a as Announcement).announcementId; onClose() },
                Modifier.fillMaxWidth().heightIn(max = 480.dp),
            )
        }
    }
}

/** 容器页上的公告层（[visible] 为假时不画）：列表、打开的公告、公告里的链接页。 */
@Composable
fun AppAnnouncementLayers(board: AppAnnouncementBoard, visible: Boolean) {
    // When the page is not visible, none of the layers or their back handling is composed.
    if (!visible) return
    if (board.listOpen) {
        // The same close action is handed to the sheet and is run through sheet.close when a row
        // is tapped.
        val close = AnnouncementListToggle(board, 1)
        ImBottomSheet(close) { sheet -> AppAnnouncementList(board) { sheet.close(close) } }
    }
    // The card stays open while detailId is non-null, and dismissing it goes through
    // ChatKeyedAction for that id.
    board.detailId?.let { id ->
        val close: () -> Unit = { ChatKeyedAction(board, id, 2).invoke() }
        ScrimDialog(close) { ProfileScreenKtProfileScreen6334(id, board).invoke(close, currentComposer, 0) }
    }
    // Composed last, so the linked page covers the sheet and the card. Both back and the page's
    // own close clear webUrl.
    board.webUrl?.let { url ->
        SlideOverlay({ board.webUrl = null }) { WebPreviewScreen(url) { board.webUrl = null } }
    }
}

/** 从右侧滑入、盖住当前页的一层；返回键交给 [onBack]。 */
@Composable
fun SlideOverlay(onBack: () -> Unit, content: @Composable () -> Unit) {
    // This handler is composed after the container's own, so back closes the overlay first.
    BackHandler(onBack = onBack)
    // The state starts false and is set to true at once, so AnimatedVisibility sees a change and
    // slides the layer in from the right by its full width. Because it is remembered, the slide
    // does not replay on recomposition.
    val shown = remember { MutableTransitionState(false) }
    shown.targetState = true
    AnimatedVisibility(shown, enter = slideInHorizontally { it }) {
        Box(Modifier.fillMaxSize()) { content() }
    }
}
