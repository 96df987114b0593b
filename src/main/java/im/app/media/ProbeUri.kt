/*
 * Probes a Uri; a null argument throws NullPointerException before probe runs.
 */
package im.app.media

import android.net.Uri

internal suspend fun VideoSender.probeUri(uri: Uri?) = probe(uri!!)
