/*
 * Sends a picked video and its source size through sendVideo.
 */
package im.app.ui.chat

import android.net.Uri

internal suspend fun ChatViewModel.sendPickedVideo(uri: Uri, sourceSize: Long) = sendPickedVideo(uri, sourceSize)
