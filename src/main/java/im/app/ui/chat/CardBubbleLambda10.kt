@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Captures every argument of the card bubble composable, including two change masks and a defaults
 * mask. Invoking it later with a composer repeats the call with exactly these values. Both
 * variants run identical code, so the variant number has no effect on the result.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import im.core.presentation.CardButton

import im.core.model.WorkbenchApp
import im.core.protocol.CardContent

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Recompose callback for the card bubble; both variants call the same composable.
 */
@Suppress("UNCHECKED_CAST")
class CardBubbleLambda10(
    val content: CardContent,
    val isMine: Boolean,
    val modifier: Modifier,
    val onButtonClick: Function1<*, *>,
    val timestamp: Long,
    val highlighted: Boolean,
    val workbenchApp: WorkbenchApp,
    val onClick: Function0<*>,
    val onAction: Function1<*, *>,
    val selected: Boolean,
    val items: List<*>,
    val tags: List<*>,
    val maxWidth: Float,
    val enabled: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
    val variant: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any {
        // Generic casts such as Function1<Any?, Unit> and List<Nothing> are unchecked because of
        // type erasure. Only the raw interface is verified here, so a wrong parameter or element
        // type shows up later, when the value is used.
        val composer = p1 as ComposerImpl
        when (variant) {
            0 -> {
                p2 as Int
                // Only the first mask goes on, with 0x1 ORed in: the call through the function
                // reference passes every argument, so the second mask and defaults are not needed.
                val flags = updateChangedFlags(changed or 0x1)
                (@androidx.compose.runtime.Composable { CardBubble(content,
                    isMine,
                    modifier,
                    onButtonClick as (CardButton) -> Unit,
                    timestamp,
                    highlighted,
                    workbenchApp,
                    onClick as (() -> Unit)?,
                    onAction as (String?) -> Boolean,
                    selected,
                    items as List<CardButton>?,
                    tags as List<CardButton?>?,
                    Dp(maxWidth),
                    enabled) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, flags)
            }
            else -> {
                p2 as Int
                // This branch repeats variant 0 exactly, so every variant other than 0 produces
                // the same CardBubble call.
                val flags = updateChangedFlags(changed or 0x1)
                (@androidx.compose.runtime.Composable { CardBubble(content,
                    isMine,
                    modifier,
                    onButtonClick as (CardButton) -> Unit,
                    timestamp,
                    highlighted,
                    workbenchApp,
                    onClick as (() -> Unit)?,
                    onAction as (String?) -> Boolean,
                    selected,
                    items as List<CardButton>?,
                    tags as List<CardButton?>?,
                    Dp(maxWidth),
                    enabled) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, flags)
            }
        }
        // Returns Unit to satisfy the Any return type of Function2; nothing from CardBubble is
        // passed back.
        return Unit
    }
}
