@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Holds one Float and a classId. When the composer invokes it, it re-runs exactly one of three
 * single-value composables, each with the same captured value.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.Dp
import im.app.ui.announce.AnnouncementIcon

/**
 * 重组用的 lambda，按 classId 重新调用只带一个 Float 参数的组件：
 *  - classId=0：`SendingStatus`；
 *  - classId=1：`AnnouncementIcon`；
 *  - 其它：`ViewerWindow`。
 */
internal class StatusIconOrViewer(
    unused: Int,
    private val classId: Int,
    private val value: Float,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The changed argument is not read, and flags come from constants. For example, classId 1
     * passes updateChangedFlags(7), while classId 5 reaches ViewerWindow with
     * updateChangedFlags(1).
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> (::SendingStatus as (Dp, Composer, Int) -> Unit)(Dp(value), composer, updateChangedFlags(1))
            1 -> (::AnnouncementIcon as (Dp, Composer, Int) -> Unit)(Dp(value), composer, updateChangedFlags(7))
            else -> (::ViewerWindow as (Float, Composer, Int) -> Unit)(value, composer, updateChangedFlags(1))
        }
    }
}
