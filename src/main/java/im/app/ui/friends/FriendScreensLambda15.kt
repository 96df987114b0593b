/*
 * Restart function that redraws either MyQrCode or ConvAvatar at a size held as a raw Float, which
 * invoke wraps as Dp.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.friends

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.Dp
import im.app.AccountSession
import im.app.ui.conversations.ConvHead

// Shared restart lambda: classId selects MyQrCode or ConvAvatar.
internal class FriendScreensLambda15(val subject: Any?, val third: Float, tag: Int, val classId: Int) : Function2<Composer, Int, Unit> {
    /**
     * classId comes straight from the caller. 0 needs subject to be an AccountSession, any other
     * value needs a ConvHead, or the cast throws.
     */
    override fun invoke(composer: Composer, arg: Int) {
        composer as ComposerImpl
        when (classId) {
            0 -> {
                val changed = updateChangedFlags(49)
                (::MyQrCode as (AccountSession, Dp, Composer, Int) -> Unit)((subject as AccountSession), Dp(third), composer, changed)
            }
            else -> {
                val changed = updateChangedFlags(49)
                (::ConvAvatar as (ConvHead, Dp, Composer, Int) -> Unit)((subject as ConvHead), Dp(third), composer, changed)
            }
        }
    }
}
