/*
 * Where page blocks lead: open takes a native page's route, openTransparent the same for a page
 * shown over the current one, and openApp opens a workbench app at a path.
 */
package im.app.ui.pageblock

import android.net.Uri

class PageBlockNav(val open: (String) -> Unit, val openTransparent: (String) -> Unit) {
    /** Opens the workbench app [appId] at [path]. */
    fun openApp(appId: Long, path: String) {
        open(if (path.isEmpty()) "app/$appId" else "app/$appId?path=${Uri.encode(path)}")
    }
}
