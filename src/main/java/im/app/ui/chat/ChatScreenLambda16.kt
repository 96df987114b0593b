/*
 * Handles a tap on message content. A tapped link wins, taken from the markdown hit when spans
 * exist and the plain hit otherwise. Without a link, a failed retryable image is retried; every
 * other case calls onFallback.
 */
package im.app.ui.chat

import im.app.ui.components.NetImageState

internal class ChatScreenLambda16(
    val spans: List<*>?,
    val mdHit: MdLinkHit,
    val linkHit: LinkHit,
    val onLink: Function1<String, Unit>,
    val canRetry: Boolean,
    val canRetryAlt: Boolean,
    val image: NetImageState,
    val onFallback: Function0<Unit>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        val url = if (spans != null) mdHit.tapped?.url else linkHit.tapped?.url;
        if (url != null) {
            onLink.invoke(url)
        } else if (canRetry || canRetryAlt) {
            if (image.failed) image.retry() else onFallback.invoke()
        } else {
            onFallback.invoke()
        }
    }
}
