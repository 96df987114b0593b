/*
 * Turns a two-argument composer callback into a call to one of two composables that share the same
 * text, flag and click handler, picked by classId. Each branch passes a fixed changed value
 * through updateChangedFlags: 55 for the banner and 1 for the chip.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


import im.app.ui.conversations.FilterChip

/** Recomposes either a banner button (classId 0) or a conversation filter chip (any other classId). */
class MeetingComposeAction(
    changed: Int,
    private val classId: Int,
    private val text: String,
    private val onClick: () -> Unit,
    private val flag: Boolean,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
        // The cast throws for a non-Int second argument even though its value is never used
        // afterwards.
        p2 as Int
        when (classId) {
            0 -> invokeBannerButton(
                p1 as Composer,
                updateChangedFlags(55),
            )
            else -> invokeFilterButton(
                p1 as Composer,
                updateChangedFlags(1),
            )
        }
    }

    private fun invokeBannerButton(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The arguments are passed in the same order to both targets, so the flag lands in the
        // same position in both BannerButton and FilterChip.
        (::BannerButton as (String, Boolean, () -> Unit, Composer, Int) -> Unit)(text, flag, onClick, `$composer`, `$changed`)
    }

    private fun invokeFilterButton(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        (::FilterChip as (String, Boolean, () -> Unit, Composer, Int) -> Unit)(
            text,
            flag,
            onClick,
            `$composer`,
            `$changed`,
        )
    }
}
