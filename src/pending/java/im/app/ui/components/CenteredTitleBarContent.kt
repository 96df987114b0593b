/*
 * Holds every argument of one CenteredTitleBar_Y8nXx9Y call so that invoking it with a Composer
 * makes the same call again with the same values.
 */
package im.app.ui.components

import androidx.compose.runtime.Composer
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
        CenteredTitleBar_Y8nXx9Y(
            text,
            modifier,
            startWidth,
            leading,
            trailing,
            subtitle,
            endWidth,
            textStyle,
            composer,
            updateChangedFlags(flags or 1),
            defaults
        )
    }
}
