/*
 * Compose state for the torch: camera starts null and on starts false, and both are held as
 * snapshot state, so composables that read them recompose when they change.
 */
package im.app.ui.container;

import androidx.camera.core.Camera;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

/** The camera offering a torch for this scan, and whether the torch is on. */
public final class ScanTorch {
    public final MutableState<Camera> camera$delegate;
    public final MutableState<Boolean> on$delegate;

    public ScanTorch() {
        this.camera$delegate = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.neverEqualPolicy());
        this.on$delegate = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.neverEqualPolicy());
    }

    /**
     * Reads the state value and unboxes it to a primitive boolean.
     */
    public final boolean getOn() {
        return (Boolean)this.on$delegate.getValue();
    }

    public final void setOn(boolean on) {
        this.on$delegate.setValue(on);
    }

    public final Camera getCamera() {
        return (Camera) this.camera$delegate.getValue();
    }

    public final void setCamera(Camera camera) {
        this.camera$delegate.setValue(camera);
    }
}
