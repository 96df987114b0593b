/*
 * Draws one 52dp thumbnail in a pick strip. It maps the list index to an id, then maps that id to
 * an AlbumImage. The thumbnail that matches the current image gets a white outline. A click
 * scrolls the pager to that image's page through PickPreviewClickAction. The thumbnail loads
 * asynchronously from a MediaThumb model, and a video icon is drawn over it when the image is a
 * video.
 */
package im.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.jk.im.R

import im.app.media.MediaThumb
import im.app.ui.components.ImIcon
import im.core.presentation.AlbumImage

import kotlinx.coroutines.CoroutineScope

/**
 * items holds ids in display order. byId may lack an id, and then the thumbnail falls back to
 * orientation 0 and is treated as not a video.
 */
internal class PickPreviewItem(
    private val items: List<Long>,
    private val byId: Map<Long, AlbumImage>,
    private val current: AlbumImage,
    private val images: List<AlbumImage>,
    private val scope: CoroutineScope,
    private val pager: PagerState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        @Composable
        fun LazyItemScope.Content(index: Int) {
            // index must be inside the bounds of items, or this lookup throws.
            val id = items[index]
            val mediaItem = byId[id]
            Box(
                Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .then(
                        if (id == current.id)
                            Modifier.border(
                                2.dp,
                                Color.White,
                                RoundedCornerShape(4.dp),
                            )
                        else Modifier
                    )
                    .clickable(onClick = remember(images, id, scope, pager) {
                        PickPreviewClickAction(id, images, scope, pager)
                    }),
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(
                    model = MediaThumb(
                        id,
                        mediaItem?.orientation ?: 0,
                        mediaItem?.video == true,
                    ),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The video flag is checked again here so the icon is drawn above the image,
                // placed at the bottom-left corner with small padding.
                if (mediaItem?.video == true) {
                    ImIcon(
                        icon = R.drawable.ic_videocam_fill,
                        tint = Color.White,
                        size = 14.dp,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 3.dp, bottom = 2.dp),
                    )
                }
            }
        }
        // Calls the local extension with the item scope passed in as its receiver.
        itemScope.Content(index)
    }
}
