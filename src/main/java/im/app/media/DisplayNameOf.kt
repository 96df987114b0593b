/*
 * Looks up a source URI's display name through the sender's media helper.
 */
package im.app.media

import android.net.Uri

internal suspend fun VideoSender.displayNameOf(sourceUri: Uri) = media.displayName(sourceUri)
