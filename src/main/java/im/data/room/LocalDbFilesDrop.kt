/*
 * Drops the account databases of this server that the current master key can no longer open,
 * such as those written under a master key that was lost and replaced.
 */
package im.data.room

import im.app.AppGraph
import im.app.LocalDbKeyUnavailableException
import im.core.model.ImLog
import im.core.sync.markerOf

/**
 * Deletes (with their sidecars) the "im_<serverHash>_<userId>.db" files that are not plaintext and
 * fail quick_check under their account key; a file flagged corrupt is left to openOrRebuild.
 */
fun LocalDbFiles.dropUndecryptable(graph: AppGraph) {
    val prefix = "im_${graph.serverHash}_"
    val dir = graph.context.getDatabasePath(prefix).parentFile ?: return
    for (file in dir.listFiles().orEmpty()) {
        if (!file.name.startsWith(prefix) || !file.name.endsWith(".db")) continue
        val userId = file.name.removePrefix(prefix).removeSuffix(".db").toLongOrNull() ?: continue
        if (markerOf(file).exists() || LocalDbCipher.isPlaintext(file)) continue
        val key = try {
            graph.dbKeyOf(userId)
        } catch (e: LocalDbKeyUnavailableException) {
            // Without the master key nothing can be judged now.
            return
        }
        if (LocalDbCipher.quickCheck(file, key)) continue
        ImLog.sink.log('W', "LocalDb", "dropping undecryptable ${file.name}", null)
        LocalDbCipher.deleteWithSidecars(file)
    }
}
