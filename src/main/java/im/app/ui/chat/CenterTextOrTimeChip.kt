@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Captures a text, a modifier and a classId in a restart callback. When the composer invokes it,
 * it re-runs one of two text composables with flags built from a fixed constant.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import im.app.ui.components.TimeChip

/**
 * 重组用的 lambda：
 *  - classId=0：重新调用 `CenterText(text, modifier, composer, changed)`；
 *  - 其它：重新调用 `TimeChip(text, modifier, composer, changed)`。
 */
internal class CenterTextOrTimeChip(
    private val text: String,
    private val modifier: Modifier,
    unused: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The incoming changed value is ignored. Each branch passes its own constant: 49 for the
     * centered text and 1 for the time chip, so the two callees get different flag masks.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        if (classId == 0) {
            (::CenterText as (String, Modifier, Composer, Int) -> Unit)(text, modifier, composer, updateChangedFlags(49))
        } else {
            (@androidx.compose.runtime.Composable { TimeChip(text, modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(1))
        }
    }
}
