/*
 * Wraps a one-argument click handler as a no-argument function that passes the stored button. All
 * four branches make the same call. The handler's own return value is dropped, and Unit is
 * returned instead.
 */
package im.app.ui.chat

import im.core.presentation.CardButton

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * Click callback that hands [button] to [onClick]; every variant does the same.
 */
class CardBubbleLambda2(
    val onClick: Function1<CardButton, Any?>,
    val button: CardButton,
    val variant: Int,
) : Function0<Any> {
    override fun invoke(): Any {
        when (variant) {
            0 -> onClick.invoke(button)
            1 -> onClick.invoke(button)
            2 -> onClick.invoke(button)
            else -> onClick.invoke(button)
        }
        return Unit
    }
}
