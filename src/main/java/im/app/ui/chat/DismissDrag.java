/*
 * Groups snapshot state for one drag: offset starts at packed value 0, active starts false and
 * height starts at 0.0, and composables that read them follow later writes.
 */
package im.app.ui.chat;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.PrimitiveSnapshotStateKt;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;

import kotlinx.coroutines.Job;

/** State for one dismiss drag: the offset, the active flag, the height and the running job. */
public final class DismissDrag {
    public final MutableState active$delegate;
    /**
     * A plain field rather than snapshot state, so assigning it triggers no recomposition; it
     * stays null until set.
     */
    public Job job;
    public final MutableFloatState height$delegate;
    public final MutableState offset$delegate;

    public DismissDrag() {
        SnapshotMutationPolicy policy = SnapshotStateKt.neverEqualPolicy();
        this.offset$delegate = SnapshotStateKt.mutableStateOf(DismissDragZeroKt.getZeroOffset(), policy);
        this.active$delegate = SnapshotStateKt.mutableStateOf(Boolean.FALSE, policy);
        this.height$delegate = PrimitiveSnapshotStateKt.mutableFloatStateOf(0.0f);
    }

    /**
     * Returns the packed long held by the current Offset rather than the Offset itself.
     */
    public final long getOffset_F1C5BW0() {
        return ((Offset) this.offset$delegate.getValue()).getPackedValue();
    }

    public final Offset getOffset() {
        return (Offset) this.offset$delegate.getValue();
    }

    public final void setOffset(Offset offset) {
        this.offset$delegate.setValue(offset);
    }

    public final boolean getActive() {
        return (Boolean) this.active$delegate.getValue();
    }

    public final void setActive(boolean active) {
        this.active$delegate.setValue(active);
    }

    public final float getHeight() {
        return this.height$delegate.getFloatValue();
    }

    public final void setHeight(float height) {
        this.height$delegate.setFloatValue(height);
    }
}
