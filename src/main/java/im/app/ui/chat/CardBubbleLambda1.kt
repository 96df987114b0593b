@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Holds two untyped values, a Boolean and a change mask. When invoked, it casts the values to the
 * types the chosen composable expects and calls it with the received composer. The secondary
 * constructor takes the same data with the label first and the flag third. It stores them in the
 * primary order so that invoke always reads the fields the same way.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

import im.app.ui.components.ImBottomSheetScope
import im.core.model.Message
import im.core.presentation.CardColor
import im.app.ui.components.CancelButton
import im.core.presentation.MenuAction

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Recompose callback for composables taking two values and a flag; [variant] selects which one is called.
 */
@Suppress("UNCHECKED_CAST")
class CardBubbleLambda1(
    val first: Any?,
    val flag: Boolean,
    val second: Any?,
    val changed: Int,
    val variant: Int,
) : Function2<Any?, Any?, Any> {

    /**
     * Differs from the primary signature by swapping the Boolean and the second value. The String
     * label ends up in first, which variants 0, 1 and the fallback cast to String.
     */
    constructor(
        label: String,
        second: Any?,
        flag: Boolean,
        changed: Int,
        variant: Int,
    ) : this(label, flag, second, changed, variant)

    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        when (variant) {
            0 -> {
                // Every branch ORs 0x1 into the stored mask before updateChangedFlags, so changed
                // 4 becomes 5. The casts below throw if first or second is not the type this
                // variant expects.
                val flags = updateChangedFlags(changed or 0x1)
                val color = second as CardColor
                (::StatusTag as (String, CardColor, Boolean, Composer, Int) -> Unit)(first as String, color, flag, composer, flags)
            }
            1 -> {
                val flags = updateChangedFlags(changed or 0x1)
                val callback = second as (MenuAction) -> Unit
                (::TranscriptBox as (String?, Boolean, (MenuAction) -> Unit, Composer, Int) -> Unit)(first as String, flag, callback, composer, flags)
            }
            2 -> {
                val flags = updateChangedFlags(changed or 0x1)
                val modifier = second as Modifier
                (::LocationBubble as (Message, Boolean, Modifier, Composer, Int) -> Unit)(first as Message, flag, modifier, composer, flags)
            }
            else -> {
                // Any variant above 2, and any negative one, reaches CancelButton, so for these
                // second must be an ImBottomSheetScope.
                val flags = updateChangedFlags(changed or 0x1)
                (::CancelButton as (String, ImBottomSheetScope, Boolean, Composer, Int) -> Unit)(first as String, second as ImBottomSheetScope, flag, composer, flags)
            }
        }
        return Unit
    }
}
