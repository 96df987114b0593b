/*
 * Restart callback that stores the arguments of FilePicker (kind 0) or MeetingRow (any other kind)
 * and calls that composable again with them. Unlike the sibling callbacks, it keeps the caller's
 * changed flags and defaults separate from index. It also forwards defaults unchanged after the
 * composer argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.ui.meeting.MeetingRow
import im.core.presentation.FilePickItem

// Recomposition callback; kind selects which composable is invoked again.
class FilePickerLambda19 : Function2<Composer, Int, Unit> {
    val kind: Int
    val label: String
    val first: Any?
    val second: Function<*>
    val index: Int
    val content: Function<*>
    /**
     * Source of the restart flags: bit 0 is set before updateChangedFlags, so 4 becomes 5.
     */
    val changedFlags: Int
    /**
     * Passed as the final argument untouched, so the default-parameter bits survive the restart.
     */
    val defaults: Int

    constructor(label: String, itemId: String, cta: () -> Unit, index: Int, content: Function2<*, *, *>, changedFlags: Int, defaults: Int) {
        this.kind = 1
        this.label = label
        // For MeetingRow, first holds the item id and second holds cta. The else branch casts them
        // back to String and () -> Unit.
        this.first = itemId
        this.second = cta
        this.index = index
        this.content = content
        this.changedFlags = changedFlags
        this.defaults = defaults
    }

    constructor(function: Function1<*, *>, function1: Function1<*, *>, index: Int, label: String, function2: Function1<*, *>, changedFlags: Int, defaults: Int) {
        this.kind = 0
        this.first = function
        this.second = function1
        this.index = index
        this.label = label
        this.content = function2
        this.changedFlags = changedFlags
        this.defaults = defaults
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                val newCtx: Int = changedFlags or 1
                val clickedBlock: Int = newCtx
                (@androidx.compose.runtime.Composable { FilePicker(first as suspend () -> List<FilePickItem>, second as suspend () -> List<FilePickItem>, index, label, content as (FilePickResult?) -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(clickedBlock))
            }
            else -> {
                val newCtx: Int = changedFlags or 1
                val clickedBlock: Int = newCtx
                (::MeetingRow as (String, String, Int, () -> Unit, Composer, Int) -> Unit)(label, first as String, index, second as () -> Unit, composer, updateChangedFlags(clickedBlock))
            }
        }
    }
}
