/*
 * The container's loading text: keep holds the text of the page's own showLoading, skipNames the
 * text the host sets while it works (setLoadingText), and roots shows the text in force, the
 * host's before the page's, or null to take the loading cover down.
 */
package im.app.ui.container

class CacheSweep(val roots: (String?) -> Unit) {
    /** The page's showLoading text, or null after hideLoading. */
    var keep: String? = null

    /** The host's own loading text, or null when the host is not busy. */
    var skipNames: String? = null
}
