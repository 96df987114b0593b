/*
 * Keeps one process-wide snapshot state flag that starts false. getDark unboxes its current value,
 * so composables that read it follow later writes.
 */
package im.app;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

/** Holds whether the system bars should be drawn for a dark theme. */
public abstract class SystemChrome {
    public static final MutableState<Boolean> dark$delegate = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.neverEqualPolicy());

    public static boolean getDark() {
        return (Boolean) dark$delegate.getValue();
    }

    public static void setDark(boolean dark) {
        dark$delegate.setValue(dark);
    }
}
