/*
 * A suspend function object that guards requestSync with checks on the sync's own state.
 */
package im.app.ui.chat

import im.core.sync.StickerSync
import kotlinx.coroutines.CoroutineScope

/** Starts a sticker sync unless items are already loaded or a sync is running. */
internal class StickerRequestSync(
    private val sync: StickerSync,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A non-null items counts as loaded, so an empty list also skips the request.
        if (this.sync.items.value == null &&
            this.sync.state.value != StickerSync.State.RUNNING
        ) {
            this.sync.requestSync()
        }
    }
}
