/*
 * Fetches the drive spaces overview into shared state and clears the failure flag on success.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.protocol.DriveSpacesResp
import java.util.concurrent.CancellationException

// 拉取空间概览；失败时若尚无数据则标记失败，否则仅提示错误。
internal suspend fun loadDriveSpaces(
    account: AccountSession,
    spacesState: MutableState<DriveSpacesResp?>,
    failedState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>
) {
    try {
        spacesState.value = account.drive.api.spaces()
        failedState.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The failed flag is set only if nothing was ever loaded. When an older overview is
        // already shown, only driveFail reports the error, so the old data stays visible.
        failedState.value = spacesState.value == null
        if (spacesState.value != null) driveFail(e, "spaces")
    }
    // Reached after success or an ordinary failure, and skipped on cancellation because that
    // exception is rethrown.
    refreshingState.value = false
}
