/*
 * Snapshot-backed watermark state: on starts from initialOn, place starts null and locating starts
 * false, and name is fixed. Every state uses NeverEqualPolicy, so each set notifies readers.
 */
package im.app.ui.media;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

import coil3.disk.UtilsKt$$ExternalSyntheticLambda0;

import kotlin.jvm.functions.Function0;

/** 水印状态：开关、名称、位置与定位中标志。 */
public final class WatermarkState {
    public final ParcelableSnapshotMutableState on$delegate;

    public final String name;

    public final ParcelableSnapshotMutableState place$delegate;

    public final ParcelableSnapshotMutableState locating$delegate;

    /**
     * Not final, so the toggle action can be replaced after construction; the constructor installs
     * a default.
     */
    public Function0 toggle;

    public WatermarkState(boolean initialOn, String name) {
        this.name = name;
        this.on$delegate = AnchoredGroupPath.mutableStateOf(Boolean.valueOf(initialOn), NeverEqualPolicy.INSTANCE$3);
        this.place$delegate = AnchoredGroupPath.mutableStateOf(null, NeverEqualPolicy.INSTANCE$3);
        this.locating$delegate = AnchoredGroupPath.mutableStateOf(false, NeverEqualPolicy.INSTANCE$3);
        this.toggle = new UtilsKt$$ExternalSyntheticLambda0(13);
    }

    public final boolean getOn() {
        // Unboxes on$delegate, which must hold a Boolean.
        return ((Boolean) this.on$delegate.getValue()).booleanValue();
    }
}
