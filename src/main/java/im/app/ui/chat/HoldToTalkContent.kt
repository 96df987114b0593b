/*
 * Draws the hold-to-talk overlay. HoldToTalkContent runs HoldToTalkBody inside KeepDensity with
 * the page's Density, which is the only argument it does not forward. The body renders a 160dp
 * dark rounded card holding an icon and a hint line. It only reads the caller's phase and now
 * state, so changes to either redraw the card, and it never writes them.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.KeepDensity
import im.core.presentation.HoldToTalk

@Composable
internal fun HoldToTalkContent(
    pageDensity: Density,
    colors: ImColors,
    talk: HoldToTalk,
    phase: MutableState<HoldToTalk.Phase>,
    now: MutableLongState,
) {
    KeepDensity(pageDensity) {
        HoldToTalkBody(
            colors,
            talk,
            phase,
            now,
        )
    }
}

@Composable
private fun HoldToTalkBody(
    colors: ImColors,
    talk: HoldToTalk,
    phase: MutableState<HoldToTalk.Phase>,
    now: MutableLongState,
) {
    // Only CANCEL_ARMED changes the look: it swaps the mic icon for undo and bolds the hint, while
    // every other phase shows the mic with medium-weight text.
    val cancelArmed = phase.value == HoldToTalk.Phase.CANCEL_ARMED
    Column(
        Modifier
            .size(160.dp)
            .clip(RoundedCornerShape(ImRadius.card))
            .background(colors.ink),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ImIcon(
            if (cancelArmed) R.drawable.ic_undo else R.drawable.ic_mic,
            colors.onInk,
            40.dp,
        )
        Spacer(Modifier.height(12.dp))
        // talk builds the hint from now.longValue, and reading that state here means every change
        // to now recomposes this text.
        Text(
            text = talk.hint(now.longValue),
            color = colors.onInk,
            style =
                ImType.note.copy(
                    fontWeight = if (cancelArmed) FontWeight.Bold else FontWeight.Medium,
                ),
        )
    }
}
