/*
 * Composable content callback that draws one Tile from values captured at construction, including
 * an optional engine Stream and two flags. index is passed last, after the composer and the flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


class TileLambda(
    private val manager: MeetingManager,
    private val ui: MeetingManager.Ui,
    private val id: Long,
    private val map: Map<Long, String>,
    private val extra: Long,
    private val stream: MeetingEngine.Stream?,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val function: () -> Unit,
    private val flagBits: Int,
    private val index: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(rawComposer: Composer, rawChanged: Int) {
        // Bit 0 is forced on in the captured flagBits, so 4 becomes 5, and the incoming changed
        // value is not used.
        (::Tile as (MeetingManager, MeetingManager.Ui, Long, Map<Long, String>, Long, MeetingEngine.Stream?, Boolean, Boolean, (() -> Unit)?, Composer, Int) -> Unit)(manager, ui, id, map, extra, stream, flagA, flagB, function, rawComposer, updateChangedFlags(flagBits or 1))
    }
}
