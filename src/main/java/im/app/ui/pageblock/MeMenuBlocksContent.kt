/*
 * Keeps the session and navigation of a me-page menu call and replays them into MeMenuBlocks
 * whenever the composer invokes it again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.pageblock

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession

/** 重组回调：以原有参数重新调用"我"页菜单块。 */
internal class MeMenuBlocksContent(
    private val session: AccountSession,
    private val nav: PageBlockNav,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        // The changed flags always come from the constant 1, never from the invoke argument.
        (::MeMenuBlocks as (AccountSession, PageBlockNav, Composer, Int) -> Unit)(
            session,
            nav,
            composer,
            updateChangedFlags(1)
        )
    }
}
