/*
 * A picture from the network through the app's image loader: attachments (AttachmentImage) are
 * signed on the way, any other model goes as it is. While it loads the box shows the sunk
 * surface; when it fails the box shows the picture mark (from 48dp up) and a tap retries through
 * NetImageState, which also drops the attachment's signature so the retry signs afresh.
 */
package im.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.jk.im.R
import im.app.ImApplication
import im.app.media.AttachmentImage
import im.app.ui.theme.LocalImColors
import im.core.presentation.Size

/** A [NetImageState] kept across recompositions while [key] stays the same. */
@Composable
fun rememberNetImageState(key: Any?): NetImageState = remember(key) { NetImageState() }

/**
 * [data] is the model (an AttachmentImage, a URL, a local file...); null shows the placeholder.
 * A [sticker] keeps a transparent ground. When an original attachment fails and
 * [fallbackThumbnail] is set, its thumbnail is shown instead. [onSuccess] gets the decoded size.
 */
@Composable
fun NetImage(
    data: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    sticker: Boolean = false,
    state: NetImageState = rememberNetImageState(data),
    fallbackThumbnail: Boolean = true,
    crossfade: Boolean = true,
    onSuccess: ((Size) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val c = LocalImColors.current
    state.app = context.applicationContext as? ImApplication
    state.model = data
    // The model actually requested: the original first, its thumbnail after a failed original.
    val shown = remember(data) { mutableStateOf(data) }
    val attempt = state.attempt
    val failed = state.failed
    BoxWithConstraints(
        modifier
            .background(if (sticker) Color.Transparent else c.surfaceSunk)
            .then(
                when {
                    failed && data != null -> Modifier.clickable { shown.value = data; state.retry() }
                    onClick != null -> Modifier.clickable(onClick = onClick)
                    else -> Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        val model = shown.value
        if (model != null && !failed) {
            val request = remember(model, attempt, crossfade) {
                ImageRequest.Builder(context).data(model).crossfade(crossfade).build()
            }
            AsyncImage(
                request,
                contentDescription,
                Modifier.matchParentSize(),
                contentScale = contentScale,
                onSuccess = { s -> onSuccess?.invoke(Size(s.result.image.width, s.result.image.height)) },
                onError = {
                    if (fallbackThumbnail && model is AttachmentImage && model.original) {
                        shown.value = model.copy(original = false)
                    } else {
                        state.failed = true
                    }
                },
            )
        } else if (maxWidth >= 48.dp && maxHeight >= 48.dp) {
            // The picture mark only where there is room for it.
            ImIcon(R.drawable.ic_image, c.text5, 24.dp)
        }
    }
}
