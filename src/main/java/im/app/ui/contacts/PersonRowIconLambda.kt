/*
 * Renders a trailing right-chevron icon for a person row at size 18, tinted with text5 from the
 * ImColors that LocalImColors provides. PersonRowIconLambda is wrapped as a composable singleton
 * in this package.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi

import com.jk.im.R

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImColors
import im.app.ui.theme.LocalImColors

internal object PersonRowIconLambda : Function3<RowScope, Composer, Int, Unit> {
    @OptIn(InternalComposeApi::class)
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed and the composer allows skipping: reuse the previous group.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The colour lookup is bracketed by startReplaceGroup and endReplaceGroup, and the two
            // calls must stay paired or the composer's group structure breaks.
            composer.startReplaceGroup(1677653638)
            val imColors = composer.consume(LocalImColors) as ImColors
            composer.endReplaceGroup()
            (@androidx.compose.runtime.Composable { ImIcon(R.drawable.ic_chevron_right,
                imColors.text5,
                18.dp,
                Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 384)
        }
    }
}
