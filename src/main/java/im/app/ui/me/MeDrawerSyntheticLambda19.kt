/*
 * Holds every argument of one DrawerRow call and replays it when invoked with a composer in p1, so
 * the row can be drawn again from the stored values alone; p2 is ignored.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

class MeDrawerSyntheticLambda19(
    @JvmField val iconRes: Int,
    @JvmField val title: String?,
    @JvmField val subtitle: String?,
    @JvmField val color: Long,
    @JvmField val enabled: Boolean,
    @JvmField val checked: Boolean,
    @JvmField val highlighted: Boolean,
    @JvmField val badge: String?,
    @JvmField val hint: String?,
    @JvmField val onClick: () -> Unit,
    @JvmField val trailing: (Any?, Any?) -> Unit,
    @JvmField val onLongClick: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        // The first changed mask is ORed with 1 before updateChangedFlags, while the second is
        // passed through as is, and defaults reaches DrawerRow untouched.
        val flags = updateChangedFlags(changed or 1)
        val flags1 = updateChangedFlags(changed1)
        (@androidx.compose.runtime.Composable { DrawerRow(iconRes,
            title!!,
            subtitle,
            androidx.compose.ui.graphics.Color(color.toULong()),
            enabled,
            checked,
            highlighted,
            badge,
            hint,
            onClick,
            { trailing(androidx.compose.runtime.currentComposer, 0) },
            onLongClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, flags)
        return Unit
    }
}
