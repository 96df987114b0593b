/*
 * Compose state for the torch: camera starts null and on starts false, and both are held as
 * snapshot state, so composables that read them recompose when they change.
 */
package im.app.ui.container;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

/** The camera offering a torch for this scan, and whether the torch is on. */
public final class ScanTorch {
    public final ParcelableSnapshotMutableState camera$delegate;
    public final ParcelableSnapshotMutableState on$delegate;

    public ScanTorch() {
        NeverEqualPolicy policy = NeverEqualPolicy.INSTANCE$3;
        this.camera$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
        this.on$delegate = AnchoredGroupPath.mutableStateOf(Boolean.FALSE, policy);
    }

    /**
     * Reads the state value and unboxes it to a primitive boolean.
     */
    public final boolean getOn() {
        return (Boolean)this.on$delegate.getValue();
    }
}
