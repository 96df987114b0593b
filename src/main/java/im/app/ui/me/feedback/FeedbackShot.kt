/*
 * One picked screenshot with a stable key, its local uri and an optional url.
 */
package im.app.ui.me.feedback

import android.net.Uri

data class FeedbackShot(val key: String, val uri: Uri, val url: String? = null)
