/*
 * Snapshot-backed watermark state: on starts from initialOn, place starts null and locating starts
 * false, and name is fixed. Every state uses NeverEqualPolicy, so each set notifies readers.
 */
package im.app.ui.media;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 水印状态：开关、名称、位置与定位中标志。 */
public final class WatermarkState {
    public final MutableState<Boolean> on$delegate;

    public final String name;

    public final MutableState<String> place$delegate;

    public final MutableState<Boolean> locating$delegate;

    /**
     * Not final, so the toggle action can be replaced after construction; the constructor installs
     * a default.
     */
    public Function0 toggle;

    public WatermarkState(boolean initialOn, String name) {
        this.name = name;
        this.on$delegate = SnapshotStateKt.mutableStateOf(Boolean.valueOf(initialOn), SnapshotStateKt.neverEqualPolicy());
        this.place$delegate = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.neverEqualPolicy());
        this.locating$delegate = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.neverEqualPolicy());
        // The default toggle flips the watermark on or off.
        this.toggle = () -> {
            setOn(!getOn());
            return Unit.INSTANCE;
        };
    }

    public final boolean getOn() {
        // Unboxes on$delegate, which must hold a Boolean.
        return ((Boolean) this.on$delegate.getValue()).booleanValue();
    }

    public final void setOn(boolean on) {
        this.on$delegate.setValue(Boolean.valueOf(on));
    }

    public final String getPlace() {
        return this.place$delegate.getValue();
    }

    public final void setPlace(String place) {
        this.place$delegate.setValue(place);
    }

    public final boolean getLocating() {
        return this.locating$delegate.getValue().booleanValue();
    }

    public final void setLocating(boolean locating) {
        this.locating$delegate.setValue(Boolean.valueOf(locating));
    }
}
