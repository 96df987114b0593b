/*
 * Sets a produce-state value on the IO dispatcher: true only when neither the local path nor a
 * media copy of the URL exists.
 */
package im.app.media

import androidx.compose.runtime.ProduceStateScope

import im.app.AppGraph

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gone: no file at [localPath] and no local copy of [url]. */
internal suspend fun ProduceStateScope<Boolean>.checkFileGone(
  graph: AppGraph,
  localPath: String,
  url: String,
) {
  value =
    withContext(Dispatchers.IO) {
      // An empty localPath skips the file check, leaving localCopy to decide.
      !(localPath.isNotEmpty() && File(localPath).isFile) &&
        graph.media.localCopy(url) == null
    }
}
