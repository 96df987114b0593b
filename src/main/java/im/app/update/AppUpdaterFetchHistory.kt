/*
 * Sends a GET for the history JSON with caching disabled and hands the body to
 * UpdateHistory.parse.
 */
package im.app.update

import im.core.presentation.ReleaseEntry
import im.core.presentation.UpdateHistory
import java.io.IOException
import okhttp3.Request

/** Fetches the version-history JSON. */
internal suspend fun AppUpdater.fetchHistory(): List<ReleaseEntry> {
    val request = Request.Builder()
        .url(AppUpdater.updatesBase() + "/download/android/history.json")
        .header("Cache-Control", "no-cache")
        .build()
    // use closes the response; a non-2xx status throws IOException, and a missing body becomes an
    // empty string.
    val raw = okHttp.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        resp.body?.string().orEmpty()
    }
    return UpdateHistory.parse(raw)
}
