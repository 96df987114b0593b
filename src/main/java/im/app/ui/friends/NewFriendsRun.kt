/*
 * Runs a suspend block, turning ordinary exceptions into error text in message, and clears busy
 * however the block ends.
 */
package im.app.ui.friends

import androidx.compose.runtime.MutableState
import im.app.FriendRepository
import java.util.concurrent.CancellationException

/** 跑 block，失败把错误文案记到 message（取消照常抛出），最后复位标忙。 */
internal suspend fun newFriendsRun(block: suspend () -> Unit, message: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = FriendRepository.errorText(e)
    } finally {
        busy.value = false
    }
}
