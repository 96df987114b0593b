/*
 * Opens the folder-pick route with the mode, ids, url and name packed into its query string.
 */
package im.app

import android.net.Uri

internal class PickFolderRoute(
    private val nav: TapNav,
) : (String, List<Long>, String, String) -> Unit {
    override fun invoke(
        mode: String,
        ids: List<Long>,
        url: String,
        name: String,
    ) {
        val csv = ids.joinToString(",")
        // Only url and name are encoded; the ids are plain numbers joined by commas, and mode is
        // inserted as given.
        val initEnc = Uri.encode(url)
        val dirEnc = Uri.encode(name)
        nav.open("drive/pick-folder?mode=$mode&ids=$csv&url=$initEnc&name=$dirEnc")
    }
}
