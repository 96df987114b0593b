/*
 * Passes nested-scroll drags and flings through an OverscrollEffect. The pre-phase hooks let an
 * in-progress effect take motion before the child scrolls. The post-phase hooks hand whatever the
 * child left to the effect.
 */
package im.app.ui.components

import androidx.compose.foundation.OverscrollEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class StretchConnection(val effect: OverscrollEffect) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource) =
        if (source == NestedScrollSource.Drag && effect.isInProgress) {
            // Whatever the effect passes on to the scroll is reported as not consumed
            var leftover = Offset.Zero
            // The inner scroll lambda scrolls nothing and reports Offset.Zero consumed.
            effect.applyToScroll(available, source) {
                leftover = it
                Offset.Zero
            } - leftover
        } else {
            Offset.Zero
        }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
        if (source == NestedScrollSource.Drag && available != Offset.Zero) {
            // All remaining drag delta is reported as consumed, so it does not travel further up
            // as available.
            available.also {
                effect.applyToScroll(available, source) { Offset.Zero }
            }
        } else {
            Offset.Zero
        }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!effect.isInProgress) return Velocity.Zero
        var leftover = Velocity.Zero
        effect.applyToFling(available) {
            leftover = it
            it
        }
        // For example, with 1000 available and 300 passed on by the effect, this reports 700
        // consumed and leaves 300 for the child.
        return available - leftover
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        if (available == Velocity.Zero) Velocity.Zero else available.also {
            effect.applyToFling(available) { Velocity.Zero }
        }
}
