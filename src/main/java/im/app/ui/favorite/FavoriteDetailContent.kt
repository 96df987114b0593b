/*
 * Holds everything the favorite detail screen needs; invoking it as a composable renders
 * FavoriteDetailScreen, which hands copy, forward, media, link and app actions back through the
 * callbacks.
 */
package im.app.ui.favorite

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.ImApplication

private class FavoriteDetailContent(
    private val application: ImApplication?,
    private val session: AccountSession,
    private val favoriteId: Long,
    private val onBack: () -> Unit,
    private val onCopy: (String) -> Unit,
    private val onForward: (Long) -> Unit,
    private val onOpenMedia: (String) -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val onOpenApp: (Long, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, and onCopy, onOpenMedia and onOpenUrl share the type
        // (String) -> Unit, so swapping any two of them still compiles.
        FavoriteDetailScreen(
            application, session, favoriteId, onBack, onCopy, onForward, onOpenMedia, onOpenUrl,
            onOpenApp,
        )
    }
}
