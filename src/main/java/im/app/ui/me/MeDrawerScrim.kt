/*
 * Draws a full-size tinted layer behind the drawer that calls onDismiss when tapped anywhere,
 * choosing its colour by variant: 0 uses the modal scrim colour, any other value uses the plain
 * scrim. Neither branch shows a press indication.
 */
package im.app.ui.me

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import im.app.ui.theme.ImColors

@Composable
fun AnimatedVisibilityScope.MeDrawerScrim(
    variant: Int,
    colors: ImColors,
    onDismiss: () -> Unit,
) {
    // Any value other than 0, including negatives, takes the else branch.
    when (variant) {
        0 -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrimModal)
                .clickable(interactionSource = null, indication = null, onClick = onDismiss),
        )

        else -> {
            // remember keeps one interaction source across recompositions, so press state is not
            // lost each time this branch redraws.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.scrim)
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onDismiss),
            )
        }
    }
}
