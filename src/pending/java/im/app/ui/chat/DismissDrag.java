/*
 * Groups snapshot state for one drag: offset starts at packed value 0, active starts false and
 * height starts at 0.0, and composables that read them follow later writes.
 */
package im.app.ui.chat;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.PrimitiveSnapshotStateKt;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState;
import androidx.compose.runtime.ParcelableSnapshotMutableState;
import androidx.compose.ui.geometry.Offset;

import kotlinx.coroutines.StandaloneCoroutine;

/** State for one dismiss drag: the offset, the active flag, the height and the running job. */
public final class DismissDrag {
    public final ParcelableSnapshotMutableState active$delegate;
    /**
     * A plain field rather than snapshot state, so assigning it triggers no recomposition; it
     * stays null until set.
     */
    public StandaloneCoroutine job;
    public final ParcelableSnapshotMutableFloatState height$delegate;
    public final ParcelableSnapshotMutableState offset$delegate;

    public DismissDrag() {
        NeverEqualPolicy policy = NeverEqualPolicy.INSTANCE;
        this.offset$delegate = (ParcelableSnapshotMutableState) SnapshotStateKt.mutableStateOf(new Offset(0L), policy);
        this.active$delegate = (ParcelableSnapshotMutableState) SnapshotStateKt.mutableStateOf(Boolean.FALSE, policy);
        this.height$delegate = (ParcelableSnapshotMutableFloatState) PrimitiveSnapshotStateKt.mutableFloatStateOf(0.0f);
    }

    /**
     * Returns the packed long held by the current Offset rather than the Offset itself.
     */
    public final long getOffset_F1C5BW0() {
        return ((Offset) this.offset$delegate.getValue()).packedValue;
    }
}
