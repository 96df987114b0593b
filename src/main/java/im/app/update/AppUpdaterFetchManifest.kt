/*
 * Sends a GET for the latest-release JSON with caching disabled and parses it against the device's
 * ABIs.
 */
package im.app.update

import android.os.Build
import im.core.presentation.AppUpdate
import im.core.presentation.UpdateManifest
import java.io.IOException
import okhttp3.Request

/** Fetches the update manifest JSON and parses it for the device's supported ABIs. */
internal suspend fun AppUpdater.fetchManifest(): UpdateManifest? {
    val request = Request.Builder()
        .url(AppUpdater.updatesBase() + "/download/android/latest.json")
        .header("Cache-Control", "no-cache")
        .build()
    // A non-2xx status throws IOException before parsing, and a null body is parsed as an empty
    // string.
    val raw = okHttp.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        resp.body?.string().orEmpty()
    }
    // SUPPORTED_ABIS lists the device's ABIs in order of preference, and that order is passed on.
    return AppUpdate.parse(raw, Build.SUPPORTED_ABIS.toList())
}
