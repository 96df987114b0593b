/*
 * Holds every argument of one CenteredTitleBar_Y8nXx9Y call so that invoking it with a Composer
 * makes the same call again with the same values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

class CenteredTitleBarContent(
    val text: String,
    val modifier: Modifier,
    val startWidth: Float,
    val leading: Function3<*, *, *, *>,
    val trailing: Function3<*, *, *, *>,
    val subtitle: String?,
    val endWidth: Float,
    val textStyle: TextStyle,
    val flags: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed argument is ignored; instead bit 0 of the stored flags is set
        // before updateChangedFlags processes them.
        (@androidx.compose.runtime.Composable { CenteredTitleBar(text,
            modifier,
            Dp(startWidth),
            leading as @Composable RowScope.() -> Unit,
            trailing as @Composable RowScope.() -> Unit,
            subtitle,
            Dp(endWidth),
            textStyle) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(flags or 1))
    }
}
