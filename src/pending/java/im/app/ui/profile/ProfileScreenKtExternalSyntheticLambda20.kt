/*
 * A no-argument callback over an int state in which every branch of variant, the else branch
 * included, makes the same call MeetingManagerExternalSyntheticOutline0.m(state, 1), so the chosen
 * variant never changes what invoke does.
 */
package im.app.ui.profile

import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import im.app.meeting.MeetingManagerExternalSyntheticOutline0

public class ProfileScreenKtExternalSyntheticLambda20(
    public val state: ParcelableSnapshotMutableIntState,
    public val variant: Int,
) : Function0<Unit> {
    public override fun invoke() {
        when (this.variant) {
            0 -> MeetingManagerExternalSyntheticOutline0.m(state, 1)
            1 -> MeetingManagerExternalSyntheticOutline0.m(state, 1)
            2 -> MeetingManagerExternalSyntheticOutline0.m(state, 1)
            3 -> MeetingManagerExternalSyntheticOutline0.m(state, 1)
            else -> MeetingManagerExternalSyntheticOutline0.m(state, 1)
        }
    }
}
