/*
 * When the WebView is shown: loading tells whether the page still waits to be revealed, reveal
 * shows it. gen counts the page generations, so a draw callback of an older page does nothing;
 * whenDrawn, set by the WebView, runs its argument once the next frame is drawn.
 */
package im.app.ui.container

class PageReveal(val loading: () -> Boolean, val reveal: () -> Unit) {
    var gen = 0L

    var whenDrawn: ((() -> Unit) -> Unit)? = null
}
