/*
 * Copies a text zoom percentage into the held web view's settings. It does nothing when no view is
 * held or the value already matches.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState

/** Sets the web view's text zoom to [textZoom] percent when it differs. */
fun applyTextZoom(textZoom: Int, web: MutableState<ContainerWebView?>) {
    val view = (web.value ?: return).view
    if (view.settings.textZoom != textZoom) view.settings.textZoom = textZoom
}
