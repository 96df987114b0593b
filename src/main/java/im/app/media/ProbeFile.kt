package im.app.media

import android.net.Uri

import java.io.File

internal suspend fun VideoSender.probeFile(out: File) = probe(Uri.fromFile(out))
