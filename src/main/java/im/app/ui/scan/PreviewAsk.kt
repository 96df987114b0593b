/*
 * One web page's request for device permissions (camera, microphone and the like), waiting for
 * the user's decision in WebPreviewAsks.
 */
package im.app.ui.scan

import im.core.jsapi.WebPreviewPermissions

/** The page's [origin] asks for [kinds]; [respond] answers the page once decided. */
class PreviewAsk(
    val origin: String,
    val kinds: Set<WebPreviewPermissions.Kind>,
    val respond: (Boolean) -> Unit,
)
