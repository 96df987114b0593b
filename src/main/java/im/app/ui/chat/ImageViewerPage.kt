/*
 * Renders one pager page by passing its image to ZoomablePage along with close, menu and dismiss
 * callbacks. Close and dismiss both go through the launching animateClose, so they set closing and
 * fade out before onBack runs. The menu callback stores this page's image in menuFor.
 */
package im.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.app.AccountSession
import im.app.ImApplication
import im.core.presentation.ViewerImage
import kotlinx.coroutines.CoroutineScope

/** Pager 页内容：缩放页及其关闭、菜单回调。 */
@Composable
internal fun PagerScope.ImageViewerPage(
    app: ImApplication,
    account: AccountSession,
    list: List<ViewerImage>,
    pager: PagerState,
    dismiss: DismissDrag,
    settle: PagerSettle,
    scope: CoroutineScope,
    appear: Animatable<Float, *>,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    menuFor: MutableState<ViewerImage?>,
    page: Int,
) {
    val image = list[page]
    val onClose = remember(scope, appear, onBack) { { animateClose(scope, closing, appear, onBack) } }
    // Keyed on page and list, so a new list rebuilds the lambda instead of indexing the old one.
    val onMenu = remember(page, list) { { menuFor.value = list[page] } }
    val onDismiss = remember(scope, appear, onBack) { { animateClose(scope, closing, appear, onBack) } }
    ZoomablePage(app, account, image, page, pager, dismiss, settle, onClose, onMenu, onDismiss)
}
