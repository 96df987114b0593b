/*
 * Creates a folder named folderName under the current level with a fresh request id. On success it
 * bumps the reload counter so observers reload. A failure is reported through driveFail and leaves
 * the counter unchanged.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import java.util.concurrent.CancellationException

/** 在当前层新建文件夹，成功后让 [reload] 自增以触发重新加载。 */
internal class DriveCreateFolder(private val account: AccountSession, private val level: Level, private val folderName: String, private val reload: MutableIntState) {
    suspend fun create() {
        try {
            account.drive.api.createFolder(level.nodeId, folderName, newReqId())
            reload.intValue = reload.intValue + 1
        } catch (e: CancellationException) {
            throw e
        } catch (e2: Exception) {
            driveFail(e2, "create folder")
        }
    }
}
