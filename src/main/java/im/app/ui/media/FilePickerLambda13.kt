/*
 * Holds the arguments of one of three composables and calls it again with them when the composer
 * restarts the group. Kind 0 calls SystemEntryRow, kind 1 calls Ascii.UnseenNotice, and any other
 * kind calls Denied. Each branch builds its changed flags from stored values and passes them
 * through updateChangedFlags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.ui.assistant.UnseenNotice

// Recomposition callback; kind selects which composable is invoked again.
class FilePickerLambda13 : Function2<Composer, Int, Unit> {
    val kind: Int
    val index: Int
    val callback: () -> Unit

    constructor(index: Int, callback: () -> Unit, ignoredKind: Int) {
        // This shape always re-invokes UnseenNotice.
        this.kind = 1
        this.index = index
        this.callback = callback
    }

    constructor(callback: () -> Unit, index: Int, kind: Int) {
        this.kind = kind
        this.callback = callback
        this.index = index
    }

    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // Setting bit 0 keeps every other bit: index 4 gives 5, and index 5 stays 5.
                val newCtx: Int = index or 1
                val clickedBlock: Int = newCtx
                (::SystemEntryRow as (() -> Unit, Composer, Int) -> Unit)(callback, composer, updateChangedFlags(clickedBlock))
            }
            1 -> {
                // UnseenNotice receives index as an ordinary argument, so its flags are the
                // constant 1 rather than index or 1.
                val newCtx: Int = 1
                val clickedBlock: Int = newCtx
                (::UnseenNotice as (Int, () -> Unit, Composer, Int) -> Unit)(index, callback, composer, updateChangedFlags(clickedBlock))
            }
            else -> {
                val newCtx: Int = index or 1
                val clickedBlock: Int = newCtx
                (::Denied as (() -> Unit, Composer, Int) -> Unit)(callback, composer, updateChangedFlags(clickedBlock))
            }
        }
    }
}
