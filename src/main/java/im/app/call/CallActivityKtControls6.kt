/*
 * Draws three small composable bodies, one for the call screen and two for a contacts list,
 * choosing one by classId each time the object is invoked as a three-argument function. Each body
 * receives a layout or lazy-item scope, the active ComposerImpl and a changed bitmask. It also
 * reads the actions object and the canSwitch flag that were captured at construction.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.EntryTileColors
import im.app.ui.components.IconButton48
import im.app.ui.contacts.EntryRow
import im.core.presentation.Badge

class CallActivityKtControls6(
    private val classId: Int,
    private val actions: Any?,
    private val canSwitch: Boolean,
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * The third argument arrives boxed as a Number and is unboxed into the changed mask. Any
     * classId other than 0 or 1 falls through to LambdaControls.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (classId) {
            0 -> CallbackControls(p1 as RowScope, p2 as ComposerImpl, (p3 as Number).toInt())
            1 -> LambdaCallback(p1 as LazyItemScopeImpl, p2 as ComposerImpl, (p3 as Number).toInt())
            else -> LambdaControls(p1 as RowScope, p2 as ComposerImpl, (p3 as Number).toInt())
        }
    }

    private fun CallbackControls(scope: RowScope, c: ComposerImpl, changed: Int) {
        // The body is skipped only when changed, masked with 0x11, equals 16 and the composer
        // allows skipping. For example, changed 16 skips, while 0 or 17 reruns the body.
        if ((changed and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            val companion = Modifier.Companion
            val width = CONTROL_COLUMN
            (::Spacer as (Modifier, Composer, Int) -> Unit)(companion.width(width), c, 0)
            c.startReplaceGroup(5004770)
            val callActions = actions as CallActions
            val changedActions = c.changed(callActions)
            var remembered = c.rememberedValue()
            // The callback is rebuilt when actions compares as changed, or on first composition
            // while the slot still holds Empty. Otherwise the stored instance is reused, so
            // ToggleButton keeps receiving the same lambda.
            if (changedActions || remembered == Composer.Companion.Empty) {
                remembered = CallControlAction(callActions, 4)
                c.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            c.endReplaceGroup()
            (@androidx.compose.runtime.Composable { ToggleButton(R.drawable.ic_videocam,
                "切到视频",
                false,
                canSwitch,
                onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 432)
            // Matching CONTROL_COLUMN spacers on both sides leave equal gaps around the single
            // button.
            (::Spacer as (Modifier, Composer, Int) -> Unit)(companion.width(width), c, 0)
        }
    }

    private fun LambdaCallback(scope: LazyItemScopeImpl, c: ComposerImpl, changed: Int) {
        if ((changed and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            // The row receives the inverse of canSwitch and uses actions directly as its click
            // handler, with no remembering.
            val entryRow: @Composable (Int, Color, String, Badge, Boolean, () -> Unit) -> Unit = ::EntryRow
            (entryRow as (Int, Color, String, Badge, Boolean, () -> Unit, Composer, Int) -> Unit)(
                R.drawable.ic_handshake,
                Color(EntryTileColors.TenantLinks.toULong()),
                "关联企业",
                Badge.None,
                !canSwitch,
                actions as Function0<Unit>,
                c,
                3504,
            )
        }
    }

    private fun LambdaControls(scope: RowScope, c: ComposerImpl, changed: Int) {
        if ((changed and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else if (canSwitch) {
            (@androidx.compose.runtime.Composable { IconButton48(R.drawable.ic_arrow_back,
                Color.Unspecified,
                22.dp,
                null,
                actions as Function0<Unit>) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 0)
        }
    }
}
