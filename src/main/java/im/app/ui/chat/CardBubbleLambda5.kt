@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Stores the notice card's arguments and a change mask, and calls NoticeCard once with them when
 * invoked with a composer. There is no variant switch, so every instance makes the same call for
 * the same stored values.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

import im.core.protocol.CardContent
import im.core.presentation.CardButton

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// Recompose callback for the notice card.
@Suppress("UNCHECKED_CAST")
class CardBubbleLambda5(
    val content: CardContent,
    val isMine: Boolean,
    val modifier: Modifier,
    val onButtonClick: Function1<*, *>,
    val timestamp: Long,
    val onAction: Function1<*, *>,
    val changed: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        // The low bit is ORed in first, so changed 2 gives 3. The two callback casts below check
        // only the Function1 interface, because their generic types are erased.
        val flags = updateChangedFlags(changed or 0x1)
        (::NoticeCard as (CardContent, Boolean, Modifier, (CardButton) -> Unit, Long, (String?) -> Boolean, Composer, Int) -> Unit)(
            content,
            isMine,
            modifier,
            onButtonClick as (CardButton) -> Unit,
            timestamp,
            onAction as (String?) -> Boolean,
            composer,
            flags
        )
        return Unit
    }
}
