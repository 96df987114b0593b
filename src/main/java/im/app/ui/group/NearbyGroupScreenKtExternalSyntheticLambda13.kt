/*
 * Wraps a nearby-room call as a (Composer, Int) callback: the captured room, ver, flag and action
 * are passed, with the composer, to NearbyRoom on every invoke.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.group

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.data.network.GroupEntryApi.Room

class NearbyGroupScreenKtExternalSyntheticLambda13(
    private val room: Room,
    private val ver: Long,
    private val flag: Boolean,
    private val action: () -> Unit,
    @Suppress("UNUSED_PARAMETER") i: Int
) : (Composer, Int) -> Unit {
    override fun invoke(c: Composer, changed: Int) {
        // The incoming changed value is ignored, and a fixed 1 goes through updateChangedFlags
        // instead.
        (::NearbyRoom as (Room, Long, Boolean, () -> Unit, Composer, Int) -> Unit)(room, ver, flag, action, c, updateChangedFlags(1))
    }
}
