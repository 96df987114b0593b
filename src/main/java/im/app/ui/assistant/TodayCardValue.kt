/*
 * Draws one of three monthly amounts for a usage value, chosen by kind: credits, turn count, or
 * average credits per turn.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.text.TextStyle
import im.app.ui.theme.LocalImColors
import androidx.compose.ui.graphics.Color
import im.app.ui.theme.ImType
import im.core.protocol.AssistantUsage
import java.util.Locale

@OptIn(androidx.compose.runtime.InternalComposeApi::class)
private class TodayCardValue(
    private val usage: AssistantUsage,
    private val kind: Int,
) : Function2<ComposerImpl, Int, Unit> {
    private val amount = ::Amount as (String, String?, TextStyle, Color, Composer, Int) -> Unit

    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Skips the whole group only when the flags report no change and the composer is allowed
        // to skip.
        if (changed and 0x3 != 0x2 || !composer.skipping) {
            when (kind) {
                // Locale.ROOT keeps the decimal point a dot whatever the device locale.
                0 -> amount(
                    "%.1f".format(Locale.ROOT, usage.month),
                    "积分",
                    ImType.rowTitle.bold(),
                    composer.consume(LocalImColors).text,
                    composer,
                    48,
                )
                // Turns are a whole count, printed without number formatting.
                1 -> amount(
                    usage.turnsMonth.toString(),
                    "次",
                    ImType.rowTitle.bold(),
                    composer.consume(LocalImColors).text,
                    composer,
                    48,
                )
                else -> {
                    // Example: 12.5 credits over 4 turns gives 3.125, printed as 3.1.
                    val month = usage.month
                    val turnsMonth = usage.turnsMonth
                    // 每次平均积分；本月无次数时显示破折号且不带单位。
                    val average = if (turnsMonth <= 0) "—" else "%.1f".format(Locale.ROOT, month / turnsMonth)
                    amount(
                        average,
                        if (turnsMonth > 0) "积分" else null,
                        ImType.rowTitle.bold(),
                        composer.consume(LocalImColors).text,
                        composer,
                        0,
                    )
                }
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
