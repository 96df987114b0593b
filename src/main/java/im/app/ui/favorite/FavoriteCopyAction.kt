/*
 * Puts a favorite's text on the system clipboard, replacing any current clip, and then confirms
 * with a toast.
 */
package im.app.ui.favorite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import im.app.ui.components.Toasts
import im.core.model.Favorite
import im.core.presentation.Favorites

/** 复制收藏的文本到剪贴板。 */
private class FavoriteCopyAction(
    private val context: Context,
    private val favorite: Favorite,
) : () -> Unit {
    override fun invoke() {
        // The text comes from Favorites.text, not straight from the raw content.
        val text = with(Favorites) { favorite.text() }
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("favorite", text))
        // The toast runs only after setPrimaryClip returns; if the clipboard call throws, no toast
        // is shown.
        Toasts.show("已复制")
    }
}
