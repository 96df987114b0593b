/*
 * Holds the arguments of one page block slot call so the composer can run it again; each invoke
 * replays them unchanged into PageBlockSlot_6PoWaU8 with the current composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.pageblock

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp
import im.app.AccountSession

/** 重组回调：以原有参数重新调用页面块插槽。 */
internal class PageBlockSlotContent(
    private val session: AccountSession,
    /** 插槽标识。 */
    private val slot: String,
    private val nav: PageBlockNav,
    /** 上边距。 */
    private val topPadding: Float,
    /** 下边距。 */
    private val bottomPadding: Float,
    /** 原调用的 changed 标志。 */
    private val changed: Int,
    /** 原调用的默认参数位掩码。 */
    private val default: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The incoming changedFlags argument is ignored, so the flags come only from the stored
     * changed value.
     */
    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        // Bit 1 is forced on before updateChangedFlags, so a stored changed of 6 goes in as 7; the
        // default mask is passed on as stored.
        (@androidx.compose.runtime.Composable { PageBlockSlot(session,
            slot,
            nav,
            Dp(topPadding),
            Dp(bottomPadding)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
    }
}
