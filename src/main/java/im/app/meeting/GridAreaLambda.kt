/*
 * Composable content callback that draws GridArea with the manager, Ui object, map and id captured
 * at construction. Both classId values make the same call, and neither the trailing Int nor the
 * passed changed value is used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


class GridAreaLambda(
    private val manager: MeetingManager,
    private val ui: MeetingManager.Ui,
    private val map: Map<Long, String>,
    private val id: Long,
    i: Int,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(rawComposer: Composer, rawChanged: Int) {
        when (classId) {
            0 -> (::GridArea as (MeetingManager, MeetingManager.Ui, Map<Long, String>, Long, Composer, Int) -> Unit)(manager, ui, map, id, rawComposer, updateChangedFlags(1))
            else -> (::GridArea as (MeetingManager, MeetingManager.Ui, Map<Long, String>, Long, Composer, Int) -> Unit)(manager, ui, map, id, rawComposer, updateChangedFlags(1))
        }
    }
}
