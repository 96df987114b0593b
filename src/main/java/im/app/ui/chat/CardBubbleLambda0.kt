@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Turns a call with a composer and an integer into a call of one of sixteen composables that each
 * take one string, chosen by the variant number fixed at construction. The stored text is passed
 * through unchanged, and the composer comes from the first argument. The same instance can
 * therefore be invoked again to repeat the same call. Every branch ends by returning Unit,
 * whatever the called composable does.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import androidx.compose.ui.Modifier

import im.app.ui.components.FieldLabel
import im.app.ui.components.LoadingState

import im.app.ui.assistant.SourceTag
import im.app.ui.friends.GroupHeader

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Recompose callback for composables that take a single string; [variant] selects which one is called.
 */
class CardBubbleLambda0(
    val text: String,
    changed: Int,
    val variant: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any {
        // Both casts throw if the arguments are not a ComposerImpl and an Int, so callers must
        // pass exactly these types.
        val composer = p1 as ComposerImpl
        p2 as Int
        // Each branch computes its flags with updateChangedFlags before the call. Most pass the
        // constant 1, but variants 3, 13 and 14 pass 7, so those three composables get different
        // flags for the same text.
        when (variant) {
            0 -> {
                val flags = updateChangedFlags(1)
                (::CardStatusTag as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            1 -> {
                val flags = updateChangedFlags(1)
                (::SourceTag as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            2 -> {
                val flags = updateChangedFlags(1)
                (::MonthHeader as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            3 -> {
                val flags = updateChangedFlags(7)
                (::EmojiSectionTitle as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            4 -> {
                val flags = updateChangedFlags(1)
                (::EmojiPreview as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            5 -> {
                val flags = updateChangedFlags(1)
                (::DateLine as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            // Variants 5 and 6 both call DateLine with the same arguments, so choosing either
            // gives the same output.
            6 -> {
                val flags = updateChangedFlags(1)
                (::DateLine as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            7 -> {
                val flags = updateChangedFlags(1)
                (::FileNameText as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            8 -> {
                val flags = updateChangedFlags(1)
                (::ArchiveNoticeRow as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            9 -> {
                val flags = updateChangedFlags(1)
                (@androidx.compose.runtime.Composable { LoadingState(text, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, flags)
            }
            10 -> {
                val flags = updateChangedFlags(1)
                (::NoResult as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            11 -> {
                val flags = updateChangedFlags(1)
                (::CenterText as (String, Modifier, Composer, Int) -> Unit)(text, Modifier, composer, flags)
            }
            12 -> {
                val flags = updateChangedFlags(1)
                (::GroupHeader as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            13 -> {
                val flags = updateChangedFlags(7)
                (::Hint as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
            14 -> {
                val flags = updateChangedFlags(7)
                (@androidx.compose.runtime.Composable { FieldLabel(text, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, flags)
            }
            else -> {
                // Any variant outside 0 to 14, including a negative one, falls through to
                // MiddleEllipsisName, so an out-of-range number never throws here.
                val flags = updateChangedFlags(1)
                (::MiddleEllipsisName as (String, Composer, Int) -> Unit)(text, composer, flags)
            }
        }
        return Unit
    }
}
