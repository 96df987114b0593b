/*
 * The mode picks the branch. "move" and "copy" send all ids to the target folder in one bulk call
 * and read the per-item results. Any other mode saves url under name into the target. Both paths
 * signal a drive change and call done only if no exception was thrown. Thrown errors go to
 * driveFail and leave the picker open.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.app.drive.DriveSession
import im.app.ui.components.Toasts
import im.core.presentation.DriveUi
import im.core.protocol.DriveResults
import im.data.network.AppApi
import java.util.concurrent.CancellationException

/** The folder picker's copy/move/save action: one bulk call, then report a single toast with the
 * failures and leave the picker. */
internal suspend fun drivePickFolderAction(
    mode: String,
    session: AccountSession,
    ids: ArrayList<Long>,
    target: Level,
    url: String,
    name: String,
    done: () -> Unit,
) {
    val drive: DriveSession = session.drive
    try {
        if (mode == "move" || mode == "copy") {
            val response: DriveResults =
                if (mode == "move") {
                    (drive.api as AppApi).move(ids, target.nodeId, newReqId())
                } else {
                    (drive.api as AppApi).copy(ids, target.nodeId, newReqId())
                }
            // Only the first failure's code becomes a hint, so three failed items show "3 项没成功"
            // with that one reason.
            val failed = response.results.filterNot { it.ok }
            if (failed.isNotEmpty()) {
                Toasts.show("${failed.size} 项没成功：${DriveUi.errorHint(failed.first().code, "")}")
            } else {
                Toasts.show(if (mode == "move") "已移动" else "已复制")
            }
            // This is called even when some items failed, because the rest of the batch may still
            // have changed.
            drive.notifyChanged(0)
        } else {
            (drive.api as AppApi).save(target.nodeId, url, name, newReqId())
            drive.notifyChanged(target.nodeId)
            Toasts.show("已保存到「${target.name}」")
        }
        done()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "pick folder $mode")
    }
}
