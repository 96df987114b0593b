/*
 * The album picker's full-screen preview: a pager over the previewed items, the pick badge of the
 * item on screen, a strip of the picked items (tap to jump to one), the original toggle and the
 * confirm button. It shares the album page's selection, so a pick here shows in the grid.
 */
package im.app.ui.media

import android.content.ContentUris
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.media.MediaThumb
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.core.presentation.AlbumImage
import im.core.presentation.CardUi
import im.core.presentation.PickSelection

/**
 * Previews [images] from [start]. [toggle] picks or drops an id, [onConfirm] gets the id on
 * screen (sent alone when nothing is picked), [onBack] closes the preview.
 */
@Composable
fun PickPreview(
    images: List<AlbumImage>,
    start: Int,
    selection: PickSelection,
    showOriginal: Boolean,
    original: Boolean,
    confirm: String,
    byId: Map<Long, AlbumImage>,
    toggle: (Long) -> Unit,
    onOriginal: () -> Unit,
    onConfirm: (Long) -> Unit,
    onBack: () -> Unit,
) {
    // Registered before the empty check, so back closes the preview even when there is nothing to
    // show.
    BackHandler(onBack = onBack)
    if (images.isEmpty()) {
        // With no images there is no page to show. The effect runs PickPreviewBackLambda, built
        // from onBack, once, and nothing else is composed.
        LaunchedEffect(Unit, block = PickPreviewBackLambda(onBack))
        return
    }
    val scope = rememberCoroutineScope()
    // The start page is clamped into range. For example, start 7 with 5 images opens page 4, and a
    // negative start opens page 0.
    val pager = rememberPagerState(start.coerceIn(0, images.size - 1)) { images.size }
    val strip = rememberLazyListState()
    // Clamped again because the images list can shrink below the pager's current page before the
    // pager catches up.
    val current = images[pager.currentPage.coerceIn(0, images.size - 1)]
    // Runs again whenever the page on screen or the picked ids change, so the strip can follow the
    // current item.
    LaunchedEffect(current.id, selection.ids) { ScrollStripToCurrentLambda(selection, current, strip).invoke(this) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Pages are keyed by media id, so a page keeps its state when the list changes around it.
        HorizontalPager(pager, Modifier.fillMaxSize(), key = { images[it].id }) { page ->
            val image = images[page]
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A video shows only its thumbnail with a play icon and is not played here. A
                // photo loads its full MediaStore content URI from its id.
                if (image.video) {
                    AsyncImage(MediaThumb(image.id, image.orientation, true), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    ImIcon(R.drawable.ic_play_circle, Color.White, 56.dp)
                } else {
                    AsyncImage(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.id),
                        null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).statusBarsPadding().height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton48(R.drawable.ic_arrow_back, Color.White, onClick = onBack)
            Spacer(Modifier.weight(1f))
            // Tapping the badge area toggles the item on screen in the shared selection, so the
            // album grid shows the same change.
            Box(
                Modifier.size(48.dp).clickable(onClick = PickPreviewKtExternalSyntheticLambda10(toggle, current, 0)),
                contentAlignment = Alignment.Center,
            ) {
                // Index 0 draws the empty ring of an item not picked.
                PickBadge(selection.ids.indexOf(current.id) + 1, 24.dp)
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).navigationBarsPadding()) {
            if (selection.ids.isNotEmpty()) {
                // Built once per composition from the current selection, page and pager, and
                // shared by every cell of the strip.
                val item = PickPreviewItem(selection.ids, byId, current, images, scope, pager)
                LazyRow(
                    state = strip,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Cells are keyed by id, so removing one pick does not rebuild the cells of
                    // the others.
                    items(selection.ids.size, key = { selection.ids[it] }) { item.invoke(this, it) }
                }
            }
            Row(
                Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showOriginal) {
                    // The size shown beside the toggle is the total size of the whole selection,
                    // not just the item on screen.
                    OriginalToggle(original, CardUi.original(CardUi.totalBytes(selection, byId), original), true, onOriginal)
                }
                Spacer(Modifier.weight(1f))
                val count = selection.count
                // The current id is always passed, whatever the count. With 3 picks the label
                // reads "$confirm(3)", and with none it reads just the confirm text.
                DarkConfirmButton(if (count > 0) "$confirm($count)" else confirm) { onConfirm(current.id) }
            }
        }
    }
}
