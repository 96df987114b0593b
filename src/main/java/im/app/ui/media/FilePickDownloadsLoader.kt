/*
 * Coroutine body that runs loadDownloads through safeLoad, under the label "downloads", and writes
 * the list into downloadsDelegate for readers of that state.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.core.presentation.FilePickItem
import kotlinx.coroutines.CoroutineScope

private class FilePickDownloadsLoader(
    private val loadDownloads: suspend () -> List<FilePickItem>,
    private val downloadsDelegate: MutableState<List<FilePickItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloadsDelegate.value = safeLoad("downloads", loadDownloads)
    }

}
