/*
 * Re-invokes either the chat files screen or the favorites screen with the captured app, session
 * and callbacks, passing the current Composer through.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.favorite.FavoritesScreen

/** 重组时重新调用聊天文件页（classId 0）或收藏页。 */
class StorageScreensLambda17(
    val app: ImApplication,
    val session: AccountSession,
    val onBack: () -> Unit,
    val onJumpMsg: (Long) -> Unit,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    val classId: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // classId 0 calls ChatFilesScreen and any other value calls the favorites screen. Both get
        // flags from updateChangedFlags(1) instead of the incoming changed value.
        when (classId) {
            0 -> {
                val updateChangedFlags = updateChangedFlags(1)
                (::ChatFilesScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(app, session, onBack, onJumpMsg, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = updateChangedFlags(1)
                (::FavoritesScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(app, session, onBack, onJumpMsg, composer, updateChangedFlags)
            }
        }
    }
}
