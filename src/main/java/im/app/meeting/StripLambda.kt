/*
 * Composable content callback that draws Strip with the captured manager, Ui object, id list, map,
 * id and (Long?) callback. Both classId values make the same call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


class StripLambda(
    private val manager: MeetingManager,
    private val ui: MeetingManager.Ui,
    private val list: ArrayList<Long>,
    private val map: Map<Long, String>,
    private val id: Long,
    private val function: (Long?) -> Unit,
    private val flagBits: Int,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(rawComposer: Composer, rawChanged: Int) {
        when (classId) {
            // flagBits is ORed with 1 before updateChangedFlags, so bit 0 is always set whatever
            // was captured; for example, flagBits 6 becomes 7.
            0 -> (::Strip as (MeetingManager, MeetingManager.Ui, List<Long>, Map<Long, String>, Long, (Long) -> Unit, Composer, Int) -> Unit)(manager, ui, list, map, id, function, rawComposer, updateChangedFlags(flagBits or 1))
            else -> (::Strip as (MeetingManager, MeetingManager.Ui, List<Long>, Map<Long, String>, Long, (Long) -> Unit, Composer, Int) -> Unit)(manager, ui, list, map, id, function, rawComposer, updateChangedFlags(flagBits or 1))
        }
    }
}
