/*
 * Keeps the session and navigation of a me-page menu call and replays them into MeMenuBlocks
 * whenever the composer invokes it again.
 */
package im.app.ui.pageblock

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.core.sync.ApiKt
import kotlin.Unit
import kotlin.jvm.functions.Function2

/** 重组回调：以原有参数重新调用"我"页菜单块。 */
class MeMenuBlocksContent(
    private val session: AccountSession,
    private val nav: PageBlockNav,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        // The changed flags always come from the constant 1, never from the invoke argument.
        ApiKt.MeMenuBlocks(
            session,
            nav,
            composer,
            AnchoredGroupPath.updateChangedFlags(1)
        )
    }
}
