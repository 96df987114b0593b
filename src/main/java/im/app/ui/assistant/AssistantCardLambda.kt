/*
 * Restarts AssistantCard with the arguments captured from its last call, so Compose can rerun the
 * card by itself when its state changes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

internal class AssistantCardLambda(
    private val onTap: () -> Unit,
    private val onAction: () -> Unit,
    private val padding: PaddingValuesImpl,
    private val elevation: Dp,
    private val content: ComposableLambdaImpl,
    private val changed: Int,
    private val mask: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, unused: Int) {
        // Setting the lowest bit of the saved flags makes the card recompose instead of skipping.
        // The composer's Int argument is ignored.
        // AssistantCard has no default arguments, so mask is not passed on.
        (::AssistantCard as (() -> Unit, () -> Unit, PaddingValues, Dp, Any?, Composer, Int) -> Unit)(
            this.onTap, this.onAction, this.padding, this.elevation, this.content, composer, updateChangedFlags(this.changed or 1),
        )
    }
}
